/*
 * Reads app-auth session values on each call instead of holding them: the logout address comes
 * from AppConfig's AuthLogout service entry and the tenant id from the startup bundle stored in
 * LoginPreferences.
 */
package com.belsavik.mobilebenefits.appauth;

import android.content.Context;
import android.net.Uri;

import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupBundle;

/**
 * The app-auth session's tenant and logout address, as the stored startup bundle gives them.
 */
public class AuthSession {
    private final Context context;

    private AuthSession(Context context) {
        this.context = context;
    }

    public static AuthSession getInstance(Context context) {
        // Each call makes a new instance holding only the application context, so no activity is
        // kept alive.
        return new AuthSession(context.getApplicationContext());
    }

    public Uri getLogoutUri() {
        return AppConfig.getInstance().getServiceUri("AuthLogout");
    }

    public String getTenantId() {
        StartupBundle bundle = LoginPreferences.getInstance(context).getStartupBundle();
        // Null until a startup bundle has been stored.
        return bundle == null ? null : bundle.authTenantId;
    }
}

package com.belsavik.mobilebenefits.preferences;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupAnalyticsBundle;

/**
 * The app's analytics, through the Adobe Mobile library. The library is left unconfigured (the app
 * ships no ADBMobileConfig.json), so it collects lifecycle data and screen views but sends no hit.
 */
public class AnalyticsManager {

    private static AnalyticsManager instance;

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        if (instance == null)
            instance = new AnalyticsManager();
        return instance;
    }

    /**
     * Called once the startup bundle is loaded: hands the library the app context and the privacy
     * status the user chose (LoginPreferences.getAnalyticsStatus).
     */
    public void configure(Context context) {
        Config.setContext(context.getApplicationContext());
        Config.setPrivacyStatus(LoginPreferences.getInstance(context).getAnalyticsStatus());
    }

    public void pause() {
        Config.pauseCollectingLifecycleData();
    }

    public void resume(Activity activity) {
        Config.collectLifecycleData(activity);
    }

    /**
     * On logout or redirect to login: stops lifecycle collection and drops the hits still queued,
     * so nothing of the session is sent later.
     */
    public void endSession() {
        Config.pauseCollectingLifecycleData();
        Analytics.clearQueue();
    }

    public void logScreenView(String screenName) {
        Analytics.trackState(screenName, null);
    }

    /**
     * True when the startup analytics data names a privacy policy page.
     */
    public boolean isPrivacyPolicyEnabled() {
        return getPrivacyPolicyUri() != null;
    }

    public Uri getPrivacyPolicyUri() {
        StartupAnalyticsBundle bundle = StartupManager.getInstance().getStartupAnalyticsBundle();
        if (bundle == null || TextUtils.isEmpty(bundle.privacyPolicyUri))
            return null;
        return Uri.parse(bundle.privacyPolicyUri);
    }
}

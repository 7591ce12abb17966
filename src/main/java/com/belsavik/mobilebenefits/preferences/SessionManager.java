package com.belsavik.mobilebenefits.preferences;

import android.content.Context;

import com.belsavik.mobilebenefits.activity.BaseActivity;

/**
 * Checks that a signed-in session can reach a resource: it needs a token for it, else the user
 * goes back to login.
 */
public class SessionManager {
    private static SessionManager instance;

    public interface SessionCallback {
        void onSessionChecked(IdpTokenManager.TokenInfo tokenInfo, boolean shouldRedirectToLoginScreen);
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null)
            instance = new SessionManager();
        return instance;
    }

    public void checkSession(Context context, String uri, SessionCallback callback) {
        IdpTokenManager.getInstance().ensureValidToken(context, uri, (tokenInfo, failed) -> {
            if (failed)
                BaseActivity.redirectToLogin(context, "");
            callback.onSessionChecked(tokenInfo, failed);
        });
    }
}

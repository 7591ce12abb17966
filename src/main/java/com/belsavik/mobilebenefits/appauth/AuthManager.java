package com.belsavik.mobilebenefits.appauth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the app-auth sign-in state (its access token) when AppConfig's USE_APP_AUTH is on.
 */
public class AuthManager {
    private static AuthManager instance;
    private final SharedPreferences preferences;

    private AuthManager(Context context) {
        preferences = context.getSharedPreferences("AuthManager", Context.MODE_PRIVATE);
    }

    public static synchronized AuthManager getInstance(Context context) {
        if (instance == null)
            instance = new AuthManager(context.getApplicationContext());
        return instance;
    }

    public class AuthState {
        public String getToken() {
            return preferences.getString("Token", null);
        }
    }

    public AuthState getAuthState() {
        return new AuthState();
    }

    public void store(String token) {
        preferences.edit().putString("Token", token).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    /**
     * Drops the app-auth state, as when app-auth is turned off.
     */
    public void reset() {
        clear();
    }
}

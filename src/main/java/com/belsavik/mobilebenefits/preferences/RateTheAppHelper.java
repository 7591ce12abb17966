package com.belsavik.mobilebenefits.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the user's successful transactions (the screen contents ResourceHelper marks), in the
 * "RateTheApp" preferences, towards asking the user to rate the app.
 */
public class RateTheAppHelper {
    static final String SUCCESSFUL_TRANSACTION_COUNT = "SuccessfulTransactionCount";
    private final SharedPreferences preferences;

    private RateTheAppHelper(Context context) {
        preferences = context.getSharedPreferences("RateTheApp", Context.MODE_PRIVATE);
    }

    /**
     * A helper for the context's app. It holds only its preferences, so a new one is made each
     * time.
     */
    public static RateTheAppHelper getInstance(Context context) {
        return new RateTheAppHelper(context.getApplicationContext());
    }

    public void indicateSuccessfulTransaction() {
        int count = preferences.getInt(SUCCESSFUL_TRANSACTION_COUNT, 0);
        preferences.edit().putInt(SUCCESSFUL_TRANSACTION_COUNT, count + 1).apply();
    }
}

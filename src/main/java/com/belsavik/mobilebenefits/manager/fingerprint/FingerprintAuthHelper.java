package com.belsavik.mobilebenefits.manager.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.belsavik.mobilebenefits.preferences.LoginPreferences;

/**
 * Fingerprint sign-in: whether the device can read a finger, and turning the sign-in off.
 */
public class FingerprintAuthHelper {
    private static FingerprintAuthHelper instance;

    public static synchronized FingerprintAuthHelper getInstance() {
        if (instance == null)
            instance = new FingerprintAuthHelper();
        return instance;
    }

    /**
     * True when the device has fingerprint hardware with at least one finger enrolled.
     */
    public boolean isFingerprintAvailable(Context context) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    /**
     * Drops the stored fingerprint tokens, so the next sign-in takes a password again.
     */
    public void disableFingerprintLogin(Context context) {
        LoginPreferences.getInstance(context).clearFingerprintTokens();
    }
}

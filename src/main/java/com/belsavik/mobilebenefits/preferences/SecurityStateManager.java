package com.belsavik.mobilebenefits.preferences;

import com.belsavik.mobilebenefits.MobileBenefits;

/**
 * Clears what a security step of the session leaves on the device once the step is over. Only the
 * inactivity timeout leaves something, LoginPreferences' external timeout mark; a challenge and
 * the security questions are answered on the server's screens and keep nothing here.
 */
public class SecurityStateManager {
    private static SecurityStateManager instance;

    public static synchronized SecurityStateManager getInstance() {
        if (instance == null)
            instance = new SecurityStateManager();
        return instance;
    }

    public void clearTimeoutState() {
        LoginPreferences.getInstance(MobileBenefits.getAppContext()).setExternalTimeoutElapsed(false);
    }

    public void clearChallengeState() {
        // nothing of a challenge is kept on the device
    }

    public void clearSecurityQuestionsState() {
        // nothing of the security questions is kept on the device
    }
}

package com.belsavik.mobilebenefits.preferences;

/**
 * What sign-in told about the signed-in user, for this run: the full name and the last-login
 * message that the profile shows.
 */
public class UserSession {
    private static UserSession instance;
    private String consumerFullName;
    private String lastLoginDisplayMessage;

    public static synchronized UserSession getInstance() {
        if (instance == null)
            instance = new UserSession();
        return instance;
    }

    public String getConsumerFullName() {
        return consumerFullName;
    }

    public void setConsumerFullName(String consumerFullName) {
        this.consumerFullName = consumerFullName;
    }

    public String getLastLoginDisplayMessage() {
        return lastLoginDisplayMessage;
    }

    public void setLastLoginDisplayMessage(String lastLoginDisplayMessage) {
        this.lastLoginDisplayMessage = lastLoginDisplayMessage;
    }
}

package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import java.io.Serializable;
import java.util.Map;

/**
 * What the server sends at startup, before sign-in: the theme colours, the product instance, the
 * pre-login bundles and the named service addresses the app calls.
 */
public class StartupBundle implements Serializable {
    public ColorsBundle colorsBundle;
    public ExternalLinkBundle externalLinkBundle;
    public ForgotUsernamePasswordBundle forgotUsernamePasswordBundle;
    public MobileProductInstanceBundle mobileProductInstanceBundle;
    public NewUserBundle newUserBundle;
    public PreLoginResourcesBundle preLoginResourcesBundle;
    public StartupAnalyticsBundle startupAnalyticsBundle;
    /** Service addresses by name, e.g. "Login" and "Logout". */
    public Map<String, String> serviceUris;
    /** The app-auth tenant id (read by appauth.AuthSession). */
    public String authTenantId;
}

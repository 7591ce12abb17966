package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import java.io.Serializable;

/**
 * The analytics settings part of the startup bundle.
 */
public class StartupAnalyticsBundle implements Serializable {
    /** The analytics privacy policy page the profile opens; none hides its button. */
    public String privacyPolicyUri;
}

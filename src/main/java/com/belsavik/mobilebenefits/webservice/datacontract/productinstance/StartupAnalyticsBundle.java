package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import java.io.Serializable;

/**
 * The analytics settings part of the startup bundle. No member is read yet.
 */
public class StartupAnalyticsBundle implements Serializable {
}

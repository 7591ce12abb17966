package com.belsavik.mobilebenefits.webservice.datacontract.producteligibility;

import java.io.Serializable;

/**
 * The server's answer for a scanned product code: eligible, questionable, or neither (the code is
 * not known), with the message to show, the copyright of the product data and, for some products,
 * a link to more information.
 */
public class ProductEligibilityInfoDto implements Serializable {
    public boolean isEligible;
    public boolean isQuestionable;
    public String statusMessage;
    public AdditionalInfoDto additionalInfo;
    public String copyrightTitle;
    public String copyrightUrl;
    public String analyticsScreenName;
}

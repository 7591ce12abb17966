package com.belsavik.mobilebenefits.webservice.datacontract.producteligibility;

import java.io.Serializable;

/**
 * A link to more information about a product: its label and the external address it opens.
 */
public class AdditionalInfoDto implements Serializable {
    public String label;
    public String redirectUrl;
}

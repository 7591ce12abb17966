package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;

/**
 * The body that sets a receipt's label.
 */
public class ReceiptLabelDto implements Serializable {
    public String label;

    public ReceiptLabelDto(String label) {
        this.label = label;
    }
}

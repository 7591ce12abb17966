package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;

/**
 * A content type an item's file or address comes in, e.g. "image/jpeg".
 */
public class UriContentType implements Serializable {
    public String mediaType;

    public UriContentType(String mediaType) {
        this.mediaType = mediaType;
    }
}

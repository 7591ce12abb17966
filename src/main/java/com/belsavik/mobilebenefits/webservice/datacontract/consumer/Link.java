package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.net.Uri;

import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.io.Serializable;

/**
 * A link the server hands back: the address of the next screen and that screen's title.
 */
public class Link implements Serializable {
    public String uri;
    public String screenTitle;

    /**
     * The link's address, or null when it has none.
     */
    public Uri getUri() {
        return ResourceHelper.parseUri(uri);
    }
}

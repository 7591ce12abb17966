package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.net.Uri;

import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.io.Serializable;
import java.util.List;

/**
 * One item of a screen list: its content name (what it is, e.g. "BankAccounts"), the address it
 * leads to with that screen's title, and its lines.
 */
public class ListItem implements Serializable {
    public String content;
    public String uri;
    public String screenTitle;
    public List<Line> lines;

    /**
     * The item's address, or null when it has none.
     */
    public Uri getUri() {
        return ResourceHelper.parseUri(uri);
    }
}

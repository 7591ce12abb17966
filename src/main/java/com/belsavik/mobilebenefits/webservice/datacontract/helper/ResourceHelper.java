package com.belsavik.mobilebenefits.webservice.datacontract.helper;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Helpers that work on the server's resources (screens, lists, items).
 */
public class ResourceHelper {

    /**
     * The address as a Uri, or null for a null or empty string.
     */
    public static Uri parseUri(String uriString) {
        if (TextUtils.isEmpty(uriString))
            return null;
        return Uri.parse(uriString);
    }
}

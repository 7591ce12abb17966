package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import android.text.TextUtils;

import com.belsavik.mobilebenefits.helper.BottomNavIconHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.io.Serializable;

/**
 * The external link shown in the bottom bar: its label, the url opened in the browser and the
 * icon type (a BottomNavIconHelper code).
 */
public class ExternalLinkBundle implements Serializable {
    public String label;
    public String url;
    public int icon;

    /**
     * Builds the link from the post-login screen's "ExternalLink" list item: screenTitle is the
     * label, uri the url and the first line's name the icon type. Returns null for a null item.
     */
    public static ExternalLinkBundle createFromListItem(ListItem listItem) {
        if (listItem == null)
            return null;
        ExternalLinkBundle bundle = new ExternalLinkBundle();
        bundle.label = listItem.screenTitle;
        bundle.url = listItem.uri;
        String iconName = ResourceQuery.getFirstLineName(listItem);
        if (iconName != null)
            bundle.icon = Integer.parseInt(iconName);
        return bundle;
    }

    /**
     * True when the bundle exists and has both a label and a url.
     */
    public static boolean IsExternalLinkBundleValid(ExternalLinkBundle bundle) {
        return bundle != null && !TextUtils.isEmpty(bundle.label) && !TextUtils.isEmpty(bundle.url);
    }

    public int getDrawableId() {
        return BottomNavIconHelper.getDrawableIdForIconType(icon);
    }
}

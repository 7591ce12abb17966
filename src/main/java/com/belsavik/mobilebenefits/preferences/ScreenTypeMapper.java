package com.belsavik.mobilebenefits.preferences;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.HsaInvestmentsActivity;
import com.belsavik.mobilebenefits.activity.ReceiptOrganizerActivity;
import com.belsavik.mobilebenefits.activity.ScanEligibleActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.activity.WebViewActivity;

/**
 * Maps the type names the server sends to ScreenTypes, and each ScreenType to the activity that
 * shows it.
 */
public class ScreenTypeMapper {

    /**
     * An unknown or missing name is a Generic screen.
     */
    public static ScreenType fromName(String name) {
        if (name == null)
            return ScreenType.Generic;
        try {
            return ScreenType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return ScreenType.Generic;
        }
    }

    public static Class<?> toTarget(ScreenType screenType) {
        if (screenType == ScreenType.HsaInvestments)
            return HsaInvestmentsActivity.class;
        if (screenType == ScreenType.ScanEligible)
            return ScanEligibleActivity.class;
        if (screenType == ScreenType.Html)
            return WebViewActivity.class;
        if (screenType == ScreenType.ReceiptOrganizer)
            return ReceiptOrganizerActivity.class;
        return ScreenActivity.class;
    }
}

/*
 * Reads the external-link settings and the post-login icon settings from the StartupManager's
 * screen settings, and exposes them as a label, drawable ids, a title and presence checks. Each
 * call fetches getScreenSettings() again, so results follow whatever the manager holds at that
 * moment. The value getters dereference their bundle without a null check, so they need the
 * matching has-check to be true first.
 */
package com.belsavik.mobilebenefits.helper;

import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ExternalLinkBundle;

public class ExternalLinkHelper {

    private static ExternalLinkBundle getExternalLinkBundle(StartupManager startupManager) {
        return startupManager.getScreenSettings().externalLink;
    }

    public static int getIconDrawableId(StartupManager startupManager) {
        return getExternalLinkBundle(startupManager).getDrawableId();
    }

    public static String getLinkLabel(StartupManager startupManager) {
        return getExternalLinkBundle(startupManager).label;
    }

    private static StartupManager.PostLoginResource getIconInfo(StartupManager startupManager) {
        return startupManager.getScreenSettings().postLoginResource;
    }

    public static int getIconCode(StartupManager startupManager) {
        return getIconInfo(startupManager).iconDrawableId;
    }

    public static String getIconText(StartupManager startupManager) {
        return getIconInfo(startupManager).title;
    }

    public static boolean hasExternalLink(StartupManager startupManager) {
        return (getExternalLinkBundle(startupManager) != null);
    }

    /**
     * True when either the link bundle or the post-login icon info is missing, not only when the
     * link itself is absent.
     */
    public static boolean hasNoExternalLink(StartupManager startupManager) {
        return !isLinkFullyConfigured(startupManager);
    }

    public static boolean isLinkFullyConfigured(StartupManager startupManager) {
        return hasExternalLink(startupManager) && hasIconInfo(startupManager);
    }

    public static boolean hasIconInfo(StartupManager startupManager) {
        return (getIconInfo(startupManager) != null);
    }

}

package com.belsavik.mobilebenefits.helper;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;

import com.belsavik.mobilebenefits.preferences.AppConfig;

public class AccessibilityHelper {

    /**
     * @param contentDescription string description of content passed to voice over
     * @return content description joined with the configured suffix
     */
    public static String appendConfigValue(String contentDescription) {
        String configDescription = AppConfig.getInstance().getString(AppConfig.CONTENT_DESCRIPTION_SUFFIX);
        return joinWithSpace(contentDescription, configDescription);
    }

    /**
     * A null argument is concatenated as the text "null".
     */
    public static String joinWithSpace(String textA, String textB) {
        return textA + " " + textB;
    }

    /**
     * Set once the focus event has been sent; the next pre-draw then removes the listener.
     */
    private static boolean announcing = false;

    /**
     * Sends one TYPE_VIEW_FOCUSED event on the next pre-draw, then removes the listener on the
     * pre-draw after it. The flag is static, so all pending listeners share it.
     */
    public static void sendFocusEventOnPreDraw(View view) {
        // Cleared here so that the new listener sends its event before it removes itself.
        announcing = false;

        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (announcing) {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    announcing = false;

                } else {
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    announcing = true;
                }
                // Returning true never cancels a draw, so the view keeps rendering while the event
                // is sent.
                return true;
            }
        });
    }
}

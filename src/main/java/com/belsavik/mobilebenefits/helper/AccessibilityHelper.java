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
     * Sends one TYPE_VIEW_FOCUSED event on the next pre-draw, then removes the listener on the
     * pre-draw after it. Each listener keeps its own flag.
     */
    public static void sendFocusEventOnPreDraw(View view) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            /**
             * Set once the focus event has been sent; the next pre-draw then removes the listener.
             */
            private boolean announcing = false;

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

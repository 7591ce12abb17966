package com.belsavik.mobilebenefits;

import android.util.Log;

import java.util.Locale;

/**
 * The app's log: formatted messages and object lifecycle events, written through android.util.Log
 * at debug level under the caller's tag.
 */
public final class AppLog {

    private AppLog() {
    }

    /**
     * Logs String.format(format, args), e.g. debug("Timeout", "Set %s", true) writes "Set true".
     */
    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, String.format(Locale.US, format, args));
    }

    /**
     * Same as debug.
     */
    public static void logFormat(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    /**
     * Logs an event of an object under its class name, e.g. "LoginActivity onCreate".
     */
    public static void logEvent(String tag, Object object, String event) {
        Log.d(tag, object.getClass().getSimpleName() + " " + event);
    }

    /**
     * Same as logEvent.
     */
    public static void log(String tag, Object object, String event) {
        logEvent(tag, object, event);
    }
}

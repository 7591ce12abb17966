/*
 * Single-method callback that hands a StartupManager back as its result.
 */
package com.belsavik.mobilebenefits.screenhandlers;

import com.belsavik.mobilebenefits.preferences.StartupManager;

public interface ResultCallback {
    void handleResult(StartupManager result);
}

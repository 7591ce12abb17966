package com.belsavik.mobilebenefits;

import android.app.Application;
import android.content.Context;

/**
 * The application; gives code without a context of its own the application context.
 */
public class MobileBenefits extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}

package com.belsavik.mobilebenefits.util;

import android.content.Context;

import java.io.File;

/**
 * Clears what a signed-in user left in the app's storage, on logout: the cache dir, the contents
 * of the files dir, and every SharedPreferences file except "LoginPreferences".
 * <p>
 * LoginPreferences is kept because it holds what must outlive a session: the saved username, the
 * device UUID, the fingerprint tokens and the settings. Logout removes the session's entries of it
 * itself (clearPostLoginAccessToken, clearPostLoginStartupBundleUri). The other preference files
 * are emptied through their SharedPreferences rather than deleted, so that instances already held
 * in memory see the change too. Databases and WebView data are left alone.
 */
public enum StorageCleaner {
    INSTANCE;

    public void clear(Context context) {
        FileUtils.deleteContents(context.getCacheDir());
        FileUtils.deleteContents(context.getFilesDir());

        File[] preferenceFiles = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        if (preferenceFiles == null) return;
        for (File file : preferenceFiles) {
            String fileName = file.getName();
            if (!fileName.endsWith(".xml")) continue;
            String name = fileName.substring(0, fileName.length() - ".xml".length());
            if ("LoginPreferences".equals(name)) continue;
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }
}

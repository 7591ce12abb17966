package com.belsavik.mobilebenefits.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers. The files the app caches to upload or view live in one folder, getCacheDir()/files,
 * which clearCache empties.
 */
public class FileUtils {

    private final File cacheFolder;

    private FileUtils(Context context) {
        cacheFolder = new File(context.getCacheDir(), "files");
    }

    /**
     * A FileUtils for the context's app. It holds only the folder, so a new one is made each time.
     */
    public static FileUtils getInstance(Context context) {
        return new FileUtils(context.getApplicationContext());
    }

    /**
     * Deletes every file in the cache folder.
     */
    public void clearCache() {
        deleteContents(cacheFolder);
    }

    /**
     * The whole file, or an empty array if it can't be read.
     */
    public static byte[] readBytes(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Deletes what a folder holds, sub-folders included, and keeps the folder.
     */
    static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory())
                deleteContents(file);
            file.delete();
        }
    }
}

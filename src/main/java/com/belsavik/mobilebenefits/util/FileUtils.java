package com.belsavik.mobilebenefits.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
     * A file of the cache folder, which is made if it isn't there.
     */
    public File getCacheFile(String name) {
        cacheFolder.mkdirs();
        return new File(cacheFolder, name);
    }

    /**
     * The one temp file that a receipt goes through: the camera or the photo roll writes a new one
     * into it, a picked one is copied into it, and one being viewed is downloaded into it.
     */
    public File getTempFile() {
        return getCacheFile("temp");
    }

    public void deleteTempFile() {
        getTempFile().delete();
    }

    /**
     * Writes the bytes into the file, in place of what it held.
     */
    public static void writeFile(File file, byte[] bytes) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies what is left in the stream into the other; neither is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }

    /**
     * The whole file, or an empty array if it can't be read.
     */
    public static byte[] readBytes(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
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

    /**
     * The name and content type a picked file came with.
     */
    public static class FileInfo {
        private final String fileName;
        private final String contentType;

        public FileInfo(String fileName, String contentType) {
            this.fileName = fileName;
            this.contentType = contentType;
        }

        public String getFileName() {
            return fileName;
        }

        public String getContentType() {
            return contentType;
        }
    }

    /**
     * Reads what another app hands over as a Uri (a document picked through the storage access
     * framework).
     */
    public static class UriFileHelper {

        /**
         * Copies the content into the file; null when it can't be read or written.
         */
        public static File copyToFile(Context context, Uri uri, File file) {
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null)
                    return null;
                copy(in, out);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The name the provider shows for the content, else the last segment of the Uri.
         */
        public static String getFileName(Context context, Uri uri) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst())
                    return cursor.getString(0);
            }
            return uri.getLastPathSegment();
        }

        /**
         * The MIME type the provider gives the content, or null.
         */
        public static String getContentType(Context context, Uri uri) {
            return context.getContentResolver().getType(uri);
        }
    }
}

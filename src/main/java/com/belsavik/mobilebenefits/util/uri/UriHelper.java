package com.belsavik.mobilebenefits.util.uri;

import android.content.Context;
import android.net.Uri;

import com.belsavik.mobilebenefits.util.FileUtils;

import java.io.File;

/**
 * What another app hands over as a Uri (a document picked through the storage access framework):
 * its content as a file of the app's, its name and its type.
 */
public class UriHelper {

    /**
     * The content, copied into the temp file; null when it can't be read.
     */
    public static File getFile(Context context, Uri uri) {
        return FileUtils.UriFileHelper.copyToFile(context, uri, FileUtils.getInstance(context).getTempFile());
    }

    public static String getName(Context context, Uri uri) {
        return FileUtils.UriFileHelper.getFileName(context, uri);
    }

    public static String getMimeType(Context context, Uri uri) {
        return FileUtils.UriFileHelper.getContentType(context, uri);
    }
}

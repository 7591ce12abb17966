package com.belsavik.mobilebenefits.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsavik.mobilebenefits.preferences.FileSlotManager.FileSlot;

/**
 * Keeps the file slot that a file being attached goes into, from the moment the camera, the photo
 * roll, the document picker or the receipt organizer is opened until its result is taken, in the
 * "UploadHelper" preferences, so that it outlives the screen while the other app runs.
 */
public class UploadHelper {
    private static final String CURRENT_FILE_SLOT = "CurrentFileSlot";
    private final SharedPreferences preferences;

    private UploadHelper(Context context) {
        preferences = context.getSharedPreferences("UploadHelper", Context.MODE_PRIVATE);
    }

    /**
     * An UploadHelper for the context's app. It holds only its preferences, so a new one is made
     * each time.
     */
    public static UploadHelper getInstance(Context context) {
        return new UploadHelper(context.getApplicationContext());
    }

    public void setCurrentFileSlot(FileSlot fileSlot) {
        preferences.edit().putInt(CURRENT_FILE_SLOT, fileSlot.index).apply();
    }

    /**
     * Null when no file is being attached.
     */
    public FileSlot getCurrentFileSlot() {
        int index = preferences.getInt(CURRENT_FILE_SLOT, -1);
        return index < 0 ? null : new FileSlot(index);
    }

    /**
     * No file is being attached any more.
     */
    public void finishUpload() {
        preferences.edit().remove(CURRENT_FILE_SLOT).apply();
    }
}

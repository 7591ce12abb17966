package com.belsavik.mobilebenefits.preferences;

import android.content.Context;

import com.belsavik.mobilebenefits.util.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out file slots: numbered files in the app's file cache that a photo, a document or a
 * receipt is put in before it is posted with a form. A slot is reserved until it is unreserved,
 * which deletes its file; the next available slot is the lowest number not reserved.
 */
public class FileSlotManager {
    private static FileSlotManager instance;
    private final Set<Integer> reserved = new HashSet<>();

    public static class FileSlot implements Serializable {
        public final int index;

        FileSlot(int index) {
            this.index = index;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof FileSlot && ((FileSlot) other).index == index;
        }

        @Override
        public int hashCode() {
            return index;
        }
    }

    public static synchronized FileSlotManager getInstance() {
        if (instance == null)
            instance = new FileSlotManager();
        return instance;
    }

    public synchronized FileSlot reserveNextAvailableFileSlot() {
        int index = 0;
        while (reserved.contains(index))
            index++;
        reserved.add(index);
        return new FileSlot(index);
    }

    public synchronized void unreserve(Context context, FileSlot fileSlot) {
        getFile(context, fileSlot).delete();
        reserved.remove(fileSlot.index);
    }

    public File getFile(Context context, FileSlot fileSlot) {
        return FileUtils.getInstance(context).getCacheFile("fileslot" + fileSlot.index);
    }
}

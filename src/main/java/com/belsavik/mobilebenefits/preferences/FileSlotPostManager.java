package com.belsavik.mobilebenefits.preferences;

import com.belsavik.mobilebenefits.preferences.FileSlotManager.FileSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks through the file slots of a form while they are posted one after the other, and records
 * whether any post failed.
 */
public class FileSlotPostManager {
    private final List<FileSlot> fileSlots;
    private int count;
    private boolean hasUnsuccessfulPost;

    private FileSlotPostManager(List<FileSlot> fileSlots) {
        this.fileSlots = fileSlots;
    }

    public static FileSlotPostManager fromFileSlots(List<FileSlot> fileSlots) {
        return new FileSlotPostManager(new ArrayList<>(fileSlots));
    }

    /**
     * The next slot to post, or null once every slot has been handed out.
     */
    public FileSlot getNextFileSlot() {
        if (count == fileSlots.size())
            return null;
        return fileSlots.get(count++);
    }

    /**
     * The number of the slot last handed out, from 1.
     */
    public int getCurrentCount() {
        return count;
    }

    public int getTotalCount() {
        return fileSlots.size();
    }

    public void setPostStatus(boolean isSuccessful) {
        if (!isSuccessful)
            hasUnsuccessfulPost = true;
    }

    public boolean hasUnsuccessfulPost() {
        return hasUnsuccessfulPost;
    }
}

package com.belsavik.mobilebenefits.preferences;

import android.content.Context;

import com.belsavik.mobilebenefits.MessageKey;
import com.belsavik.mobilebenefits.pfa.R;

/**
 * Turns a MessageKey into the loading view's text and says which progress bar goes with it: the
 * keys that count files show a horizontal bar, since the upload of each file reports its percent.
 */
public final class LoadingMessageFormatter {

    private LoadingMessageFormatter() {
    }

    /**
     * The key's string formatted with args, e.g. SubmittingReceiptWithCount with (2, 3) gives
     * "Uploading receipt 2 of 3…".
     */
    public static String format(Context context, MessageKey key, Object... args) {
        return context.getString(getStringId(key), args);
    }

    public static boolean usesHorizontalProgress(MessageKey key) {
        return key == MessageKey.SubmittingReceiptWithCount || key == MessageKey.SubmittingDocumentWithCount;
    }

    /**
     * The message shown while a screen's form is submitted. Every screen content gets the same
     * "Submitting…" message.
     */
    public static MessageKey getLoadingMessageKey(String screenContent) {
        return MessageKey.Submitting;
    }

    private static int getStringId(MessageKey key) {
        switch (key) {
            case SubmittingReceiptWithCount:
                return R.string.loading_submittingreceiptwithcount;
            case SubmittingDocumentWithCount:
                return R.string.loading_submittingdocumentwithcount;
            default:
                return R.string.loading_submitting;
        }
    }
}

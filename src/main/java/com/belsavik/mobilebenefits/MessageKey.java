package com.belsavik.mobilebenefits;

/**
 * The messages the loading view can show. LoadingMessageFormatter turns a key into its text;
 * the ...WithCount keys take the current file number and the file count as arguments.
 */
public enum MessageKey {
    Submitting,
    SubmittingReceiptWithCount,
    SubmittingDocumentWithCount
}

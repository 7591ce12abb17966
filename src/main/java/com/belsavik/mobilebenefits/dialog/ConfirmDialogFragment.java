package com.belsavik.mobilebenefits.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks the user to confirm: a title, a message, a positive button that runs the caller's listener
 * and a negative button that only closes the dialog. The texts are kept in the arguments, so they
 * survive recreation; the listener can't be saved, so after recreation the positive button only
 * closes the dialog.
 */
public class ConfirmDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE_TEXT = "positiveText";
    private static final String ARG_NEGATIVE_TEXT = "negativeText";

    private DialogInterface.OnClickListener positiveListener;

    public ConfirmDialogFragment() {
        setArguments(new Bundle());
    }

    public void initialize(String title, String message, DialogInterface.OnClickListener positiveListener, String positiveText, String negativeText) {
        Bundle arguments = getArguments();
        arguments.putString(ARG_TITLE, title);
        arguments.putString(ARG_MESSAGE, message);
        arguments.putString(ARG_POSITIVE_TEXT, positiveText);
        arguments.putString(ARG_NEGATIVE_TEXT, negativeText);
        this.positiveListener = positiveListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        return new AlertDialog.Builder(requireContext())
                .setTitle(arguments.getString(ARG_TITLE))
                .setMessage(arguments.getString(ARG_MESSAGE))
                .setPositiveButton(arguments.getString(ARG_POSITIVE_TEXT), positiveListener)
                .setNegativeButton(arguments.getString(ARG_NEGATIVE_TEXT), null)
                .create();
    }
}

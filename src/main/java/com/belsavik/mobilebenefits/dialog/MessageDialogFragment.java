package com.belsavik.mobilebenefits.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A title, a message and an OK button that runs the caller's listener, if any. The texts are kept
 * in the arguments; the listener can't be saved, so after recreation OK only closes the dialog.
 */
public class MessageDialogFragment extends DialogFragment {

    private static final String ARG_TITLE_ID = "titleId";
    private static final String ARG_MESSAGE = "message";

    private DialogInterface.OnClickListener okListener;

    public MessageDialogFragment() {
        setArguments(new Bundle());
    }

    public void initialize(int titleId, String message, DialogInterface.OnClickListener okListener) {
        Bundle arguments = getArguments();
        arguments.putInt(ARG_TITLE_ID, titleId);
        arguments.putString(ARG_MESSAGE, message);
        this.okListener = okListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        return new AlertDialog.Builder(requireContext())
                .setTitle(arguments.getInt(ARG_TITLE_ID))
                .setMessage(arguments.getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, okListener)
                .create();
    }
}

package com.belsavik.mobilebenefits.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of choices; a tap runs the choice's listener and closes the dialog. The listeners
 * can't be saved, so a dialog recreated without them closes at once.
 */
public class SingleChoiceListDialogFragment extends DialogFragment {

    /**
     * One choice: its text and what a tap on it does.
     */
    public static class SingleChoiceListItem {
        final String text;
        final DialogInterface.OnClickListener listener;

        public SingleChoiceListItem(String text, DialogInterface.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }

    private String title;
    private List<SingleChoiceListItem> items;

    public void setItems(String title, List<SingleChoiceListItem> items, boolean cancelable) {
        this.title = title;
        this.items = new ArrayList<>(items);
        setCancelable(cancelable);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (items == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = items.get(i).text;
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setItems(texts, (dialog, which) -> items.get(which).listener.onClick(dialog, which))
                .create();
    }
}

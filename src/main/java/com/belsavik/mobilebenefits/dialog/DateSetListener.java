package com.belsavik.mobilebenefits.dialog;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;

import java.util.Locale;

/**
 * Puts the date picked for a date input into the input's value, as yyyy-MM-dd, and tells the
 * callback (the screen, which redraws), if any.
 */
public class DateSetListener implements DatePickerDialog.OnDateSetListener {
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public interface DateSetCallback {
        void onDateSet();
    }

    private final ListItem listItem;
    private final DateSetCallback callback;

    public DateSetListener(ListItem listItem, DateSetCallback callback) {
        this.listItem = listItem;
        this.callback = callback;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The picker's month counts from 0.
        listItem.input.value = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
        if (callback != null)
            callback.onDateSet();
    }
}

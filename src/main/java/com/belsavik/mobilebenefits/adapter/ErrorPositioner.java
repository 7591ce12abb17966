package com.belsavik.mobilebenefits.adapter;

import android.widget.ListView;

/**
 * An adapter that knows where its first item with a validation error is.
 */
public interface ErrorPositioner {
    /**
     * The list view position of the first item that shows a validation error, or of the top
     * when none does.
     */
    int getFirstErrorPosition(ListView listView);
}

package com.belsavik.mobilebenefits.listener;

import android.content.DialogInterface;
import android.view.View;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;

/**
 * Submits a screen's form through the screen's submit action, whose address the form is posted to.
 */
public abstract class SubmitFormClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    private ListItem action;

    public ListItem getAction() {
        return action;
    }

    public void setAction(ListItem action) {
        this.action = action;
    }
}

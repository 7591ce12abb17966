package com.belsavik.mobilebenefits.listener;

import android.content.DialogInterface;
import android.view.View;

/**
 * Leaves a screen's form through its close action, without posting it.
 */
public abstract class CloseFormClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
}

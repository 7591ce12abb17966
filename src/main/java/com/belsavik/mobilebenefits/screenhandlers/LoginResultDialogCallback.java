/*
 * Turns the outcome of a fingerprint token task into a dialog shown after a login result arrives.
 * The constructor keeps the login result and the activity. When the task reports back, onResult
 * shows an ErrorDialogFragment through the activity, with a success title and the login result's
 * message if the task had no error.
 */
package com.belsavik.mobilebenefits.screenhandlers;

import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.dialog.ErrorDialogFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.fingerprint.FingerprintTokenTasks;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

class LoginResultDialogCallback implements FingerprintTokenTasks.FingerprintCallback {
    private final ConsumerLoginResult loginResult;
    private final BaseActivity activity;

    public LoginResultDialogCallback(ConsumerLoginResult loginResult, BaseActivity activity) {
        this.loginResult = loginResult;
        this.activity = activity;
    }

    @Override
    public void onResult(FingerprintTokenTasks.FingerprintResult result) {
        // The dialog is skipped once the activity is finishing, so no fragment is added to a
        // screen that is being torn down.
        if (!activity.isFinishing()) {
            String title = null;
            String message = null;

            Throwable error = result.getError();

            // When the task reports an error, title and message stay null and the dialog is still
            // shown with that null content.
            if (error == null) {
                title = activity.getString(R.string.all_titlesuccess);
                message = loginResult.getMessage();
            }

            ErrorDialogFragment dialog = new ErrorDialogFragment();
            dialog.setContent(title, message, false, true);
            activity.showDialogFragment(dialog);
        }
    }
}

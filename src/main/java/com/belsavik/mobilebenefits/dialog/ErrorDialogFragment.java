package com.belsavik.mobilebenefits.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

/**
 * Shows an error (or another outcome) with a title, a message and an OK button. A null title
 * shows the default error title, a null message the generic error message. What OK does besides
 * closing the dialog is set by flags:
 * <ul>
 * <li>logoutOnOk: logs the user out (BaseActivity.logout), e.g. after "account locked out";</li>
 * <li>homeOnOk: goes home (BaseActivity.goToHome), after an enduring login message;</li>
 * <li>finishOnOk: finishes the activity, e.g. after the fingerprint sign-in agreement screen is
 * done.</li>
 * </ul>
 * logoutOnOk wins over the others. All values are kept in the arguments, so they survive
 * recreation.
 */
public class ErrorDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_LOGOUT_ON_OK = "logoutOnOk";
    private static final String ARG_FINISH_ON_OK = "finishOnOk";
    private static final String ARG_HOME_ON_OK = "homeOnOk";

    public ErrorDialogFragment() {
        setArguments(new Bundle());
    }

    public void setContent(String title, String message, boolean logoutOnOk, boolean finishOnOk) {
        Bundle arguments = getArguments();
        arguments.putString(ARG_TITLE, title);
        arguments.putString(ARG_MESSAGE, message);
        arguments.putBoolean(ARG_LOGOUT_ON_OK, logoutOnOk);
        arguments.putBoolean(ARG_FINISH_ON_OK, finishOnOk);
    }

    /**
     * The title is given as is (BaseActivity.handleLoginResult passes its resourcePrefix).
     */
    public void init(String title, String message, boolean homeOnOk) {
        setContent(title, message, false, false);
        getArguments().putBoolean(ARG_HOME_ON_OK, homeOnOk);
    }

    /**
     * With the default error title.
     */
    public void setContent(String message, boolean logoutOnOk, boolean finishOnOk) {
        setContent(null, message, logoutOnOk, finishOnOk);
    }

    /**
     * With the default error title; OK only closes the dialog.
     */
    public void setContent(String message) {
        setContent(message, false, false);
    }

    /**
     * Shows the result's message.
     */
    public void setContent(ConsumerLoginResult result) {
        setContent(result.getMessage());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        String title = arguments.getString(ARG_TITLE);
        String message = arguments.getString(ARG_MESSAGE);
        final boolean logoutOnOk = arguments.getBoolean(ARG_LOGOUT_ON_OK);
        final boolean finishOnOk = arguments.getBoolean(ARG_FINISH_ON_OK);
        final boolean homeOnOk = arguments.getBoolean(ARG_HOME_ON_OK);
        return new AlertDialog.Builder(requireContext())
                .setTitle(title != null ? title : getString(R.string.all_titleerror))
                .setMessage(message != null ? message : getString(R.string.all_genericerrormessage))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (logoutOnOk)
                        BaseActivity.logout(requireActivity(), null);
                    else if (finishOnOk)
                        requireActivity().finish();
                    else if (homeOnOk)
                        ((BaseActivity) requireActivity()).goToHome();
                })
                .create();
    }
}

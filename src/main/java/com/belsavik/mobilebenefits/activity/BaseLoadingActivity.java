/*
 * Adds a full-screen loading view and the session-timeout cycle to BaseActivity. The loading view
 * replaces the activity's whole content, so a subclass must set its own layout again afterwards;
 * the returned indicator drives the chosen progress bar. On pause, the internal alarm is cancelled
 * and the external one set. On resume, an elapsed external timeout sends the user to login;
 * otherwise the alarms swap back, and each user interaction restarts the internal alarm.
 */
package com.belsavik.mobilebenefits.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsavik.mobilebenefits.MessageKey;
import com.belsavik.mobilebenefits.ProgressLoadingIndicator;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.LoadingMessageFormatter;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.belsavik.mobilebenefits.request.LoadingIndicator;

public abstract class BaseLoadingActivity extends BaseActivity {

    public LoadingIndicator displayLoadingView(MessageKey messageKey, Object... args) {
        // Both the message text and the bar style come from LoadingMessageFormatter, so a message
        // key can ask for the horizontal bar.
        return createLoadingView(LoadingMessageFormatter.format(this, messageKey, args), LoadingMessageFormatter.usesHorizontalProgress(messageKey));
    }

    public LoadingIndicator showLoadingMessage(String message) {
        // Plain text messages always use the normal bar.
        return createLoadingView(message, false);
    }

    private LoadingIndicator createLoadingView(String message, boolean useHorizontalProgress) {
        View loadingView = getLayoutInflater().inflate(R.layout.fragment_loading, null);
        TextView label = (TextView) loadingView.findViewById(R.id.textview_loading_label);
        label.setText(message);
        setContentView(loadingView);

        ProgressBar progressBarHorizontal = (ProgressBar) loadingView.findViewById(R.id.progressbar_loading_horizontal);
        ProgressBar progressBarNormal = (ProgressBar) loadingView.findViewById(R.id.progressbar_loading_normal);
        ProgressBar progressBar;

        // Exactly one of the layout's two bars is left visible, and that bar is the one wrapped in
        // the returned indicator.
        if (useHorizontalProgress) {
            progressBar = progressBarHorizontal;
            progressBarNormal.setVisibility(View.GONE);
            progressBarHorizontal.setVisibility(View.VISIBLE);
        } else {
            progressBar = progressBarNormal;
            progressBarNormal.setVisibility(View.VISIBLE);
            progressBarHorizontal.setVisibility(View.GONE);
        }

        return new ProgressLoadingIndicator(progressBar);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // System.gc is requested only when the activity is going away, not on every pause.
        if (isFinishing()) System.gc();
        cancelInternalAlarm("BaseNonLoginActivity", "onPause");
        setExternalAlarm("BaseNonLoginActivity", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked before the alarms are swapped, so a user returning after the external timeout
        // gets no new internal alarm from this path.
        if (LoginPreferences.getInstance(this).isExternalTimeoutElapsed()) {
            redirectToLoginWithMessage(getString(R.string.all_logoutmessage_timeout));
        } else {
            cancelExternalAlarm("BaseNonLoginActivity", "onResume");
            setInternalAlarm("BaseNonLoginActivity", "onResume");
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Skipped while finishing, so an activity that is closing does not restart the internal
        // alarm.
        if (!isFinishing()) {
            setInternalAlarm("BaseNonLoginActivity", "onUserInteraction");
        }
    }
}

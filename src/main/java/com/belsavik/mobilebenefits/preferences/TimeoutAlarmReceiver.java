package com.belsavik.mobilebenefits.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsavik.mobilebenefits.AppLog;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.pfa.R;

/**
 * Receives AlarmScheduler's timeout alarms. When the external timeout passes, the app only marks
 * it (BaseLoadingActivity.onResume sends the user to login on return); when the internal one
 * passes, the user is sent to login at once with the timeout message.
 */
public class TimeoutAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.debug("Timeout", "Alarm fired; %s", action);
        if (AlarmScheduler.getIntentAction(AlarmScheduler.AlarmScope.External).equals(action)) {
            LoginPreferences.getInstance(context).setExternalTimeoutElapsed(true);
        } else if (AlarmScheduler.getIntentAction(AlarmScheduler.AlarmScope.Internal).equals(action)) {
            BaseActivity.redirectToLogin(context, context.getString(R.string.all_logoutmessage_timeout));
        }
    }
}

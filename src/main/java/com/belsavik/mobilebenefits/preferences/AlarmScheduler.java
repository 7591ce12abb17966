package com.belsavik.mobilebenefits.preferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

/**
 * Sets and cancels the two inactivity timeout alarms. The internal one runs while a screen is
 * shown and restarts on each user interaction; the external one runs while the app is left. Each
 * scope has one PendingIntent, a broadcast to TimeoutAlarmReceiver, so setting it again moves the
 * alarm. The timeouts are AppConfig's INTERNAL_TIMEOUT_MINUTES and EXTERNAL_TIMEOUT_MINUTES.
 */
public class AlarmScheduler {

    public enum AlarmAction {
        Set,
        Cancel
    }

    public enum AlarmScope {
        Internal,
        External
    }

    private final AlarmManager alarmManager;

    private AlarmScheduler(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * A scheduler for the context's app. It holds only the AlarmManager, so a new one is made each
     * time.
     */
    public static AlarmScheduler getInstance(Context context) {
        return new AlarmScheduler(context.getApplicationContext());
    }

    /**
     * The broadcast action of a scope's alarm, which TimeoutAlarmReceiver tells the scopes by.
     */
    static String getIntentAction(AlarmScope scope) {
        return "com.belsavik.mobilebenefits.action.TIMEOUT_" + scope.name();
    }

    public void schedule(AlarmAction action, AlarmScope scope, Context application) {
        Intent intent = new Intent(application, TimeoutAlarmReceiver.class);
        intent.setAction(getIntentAction(scope));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(application, scope.ordinal(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (action == AlarmAction.Set) {
            String timeoutKey = scope == AlarmScope.Internal ? AppConfig.INTERNAL_TIMEOUT_MINUTES : AppConfig.EXTERNAL_TIMEOUT_MINUTES;
            long timeoutMillis = AppConfig.getInstance().getInt(timeoutKey) * DateUtils.MINUTE_IN_MILLIS;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeoutMillis, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }
}

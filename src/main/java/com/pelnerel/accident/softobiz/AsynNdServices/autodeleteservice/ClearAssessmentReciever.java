/*
 * Handles the scheduled clear-assessment broadcast: on ACTION_SCHEDULE it first sets the next
 * alarm and then starts ClearAssessmentService, so the following alarm is in place before deletion
 * begins. Each rescheduling calls getNext, which lowers the shared AutoDeleteManager.MINUTE_AT_RUN
 * by one before building the time.
 */
package com.pelnerel.accident.softobiz.AsynNdServices.autodeleteservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Objects;

public class ClearAssessmentReciever extends BroadcastReceiver {

    public static final String ACTION_SCHEDULE = "com.example.softobiz.accidentform.softobiz.AsynNdServices.autodeleteservice.ClearAssessmentReciever";

    private AlarmManager mAlarmManager;

    public Calendar getNext() {
        Calendar before = Calendar.getInstance();

        // Changes the static field for the whole process: from the default 15 the first call
        // yields 11:14:00 PM, the next 11:13:00 PM, and AutoDeleteManager later reads the lowered
        // value.
        AutoDeleteManager.MINUTE_AT_RUN = AutoDeleteManager.MINUTE_AT_RUN - 1;

        Calendar scheduledTime = Calendar.getInstance();
        scheduledTime.set(Calendar.HOUR, AutoDeleteManager.HOUR_AT_RUN);
        scheduledTime.set(Calendar.MINUTE, AutoDeleteManager.MINUTE_AT_RUN);
        scheduledTime.set(Calendar.SECOND, AutoDeleteManager.SECOND_AT_RUN);

        scheduledTime.set(Calendar.AM_PM,Calendar.PM);

        // Adds whole days until the time is no longer before the moment this method began.
        while (before.after(scheduledTime)) {
            scheduledTime.add(Calendar.DATE, 1);
        }

        return scheduledTime;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, including a null one, does nothing.
        if (Objects.equals(intent.getAction(), ACTION_SCHEDULE)) {
            scheduleAfterOneDay(context);
            Intent service = new Intent(context, ClearAssessmentService.class);
            // On Android O and later a foreground start requires the service to call
            // startForeground soon after, which ClearAssessmentService does in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        }
    }

    public void scheduleAfterOneDay(Context context) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar next = getNext();
        Intent intent = new Intent(context, ClearAssessmentReciever.class);

        intent.setAction(ACTION_SCHEDULE);
        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 100 before
            // the alarm is set again.
            pendingIntent = PendingIntent.getBroadcast(context, 100, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 100, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        mAlarmManager.cancel(pendingIntent);
        Log.e("ScheduledAlarmReciever", next.getTimeInMillis() + "");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // for Marshmallow and above
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pendingIntent);
        } else {
            // below Marshmallow
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pendingIntent);
        }
    }
}

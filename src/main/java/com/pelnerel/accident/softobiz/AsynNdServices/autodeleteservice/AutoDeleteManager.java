/*
 * Schedules the daily clear-assessment broadcast for 11:15:00 PM by default, then passes hour,
 * minute and AM/PM values stored in default shared preferences to AlarmScheduler. The alarm fires
 * ClearAssessmentReciever with ACTION_SCHEDULE. That receiver sets the next day's alarm and starts
 * the deletion service. The public static run-time fields are read here and by that receiver,
 * whose getNext lowers MINUTE_AT_RUN on every call, so a later call here sees the lowered minute.
 */
package com.pelnerel.accident.softobiz.AsynNdServices.autodeleteservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

import util.AlarmScheduler;

public class AutoDeleteManager implements Runnable {
    private final AlarmManager mAlarmManager;
    public static int HOUR_AT_RUN = 11;
    public static int MINUTE_AT_RUN = 15;
    public static int SECOND_AT_RUN = 0;
    Context mContext;
    SharedPreferences mSharedPreferences;

    public AutoDeleteManager(Context context) {
        this.mContext = context;
        this.mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mSharedPreferences= PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public void setDefaultUpdationTime()
    {
        Calendar scheduledTime = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        // HOUR is the 12-hour field, so with AM_PM set to PM below, 11 means 23:00; milliseconds
        // keep the value taken from the current time.
        scheduledTime.set(Calendar.HOUR, HOUR_AT_RUN);
        scheduledTime.set(Calendar.MINUTE, MINUTE_AT_RUN);
        scheduledTime.set(Calendar.SECOND, SECOND_AT_RUN);

        scheduledTime.set(Calendar.AM_PM,Calendar.PM);


        Intent intent = new Intent(mContext, ClearAssessmentReciever.class);

        intent.setAction(ClearAssessmentReciever.ACTION_SCHEDULE);
        // Request code 300 and this intent identify the alarm; the receiver reschedules under code
        // 100, so the cancel below does not touch an alarm set there.
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT > 30) {
            pendingIntent = PendingIntent.getBroadcast(mContext, 300, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(mContext, 300, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // Moves forward a day at a time until the time is after now, so a call made after 11:15 PM
        // lands on tomorrow.
        while (now.after(scheduledTime))
        {
            scheduledTime.add(Calendar.DATE, 1);
        }


        //SET ALARM
        mAlarmManager.cancel(pendingIntent);
        Log.e("ScheduledAlarm",scheduledTime.getTimeInMillis()+"");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // for Marshmallow and above
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(), pendingIntent);
        } else {
            // below Marshmallow
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(), pendingIntent);
        }

        // A stored AM/PM value other than "PM" or "AM" skips AlarmScheduler entirely; a missing
        // key counts as PM, and a missing hour and minute fall back to 11 and 55.
        if (mSharedPreferences.getString("KEY_AM_PM", "PM").equals("PM")) {
            AlarmScheduler.getInstance(mContext).setAlarm(mSharedPreferences.getInt("KEY_HOUR",11), mSharedPreferences.getInt("KEY_MINUTE",55), Calendar.PM);
        } else if(mSharedPreferences.getString("KEY_AM_PM", "PM").equals("AM")) {
            AlarmScheduler.getInstance(mContext).setAlarm(mSharedPreferences.getInt("KEY_HOUR",11), mSharedPreferences.getInt("KEY_MINUTE",55), Calendar.AM);
        }
    }

    @Override
    public void run()
    {
       setDefaultUpdationTime();
    }
}

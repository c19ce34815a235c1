/*
 * Schedules a one-shot, exact wake-up broadcast to AutoReciever for a time on the 12-hour clock,
 * and lets the user pick that time. showTimePicker fills a 12-hour dialog from the stored time,
 * writes the picked time back to the default preferences, then calls setAlarm. setAlarm only
 * schedules the alarm and never stores anything. Each getInstance call makes a new object that
 * holds only the application context.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.pelnerel.accident.autoupdate.AutoReciever;

import java.util.Calendar;

/**
 * The daily auto-update alarm: keeps the chosen time (KEY_HOUR 1-12, KEY_MINUTE, KEY_AM_PM) in
 * the default preferences and sets the exact alarm that AutoReciever receives.
 */
public class AlarmScheduler {

    public static final String ACTION_SERVICE_STARTED = "com.pelnerel.accident.autoupdate.SERVICE_STARTED";
    public static final String ACTION_SERVICE_STOPPED = "com.pelnerel.accident.autoupdate.SERVICE_STOPPED";

    private final Context context;

    public interface OnTimeSelectedListener {
        void onTimeSelected(String time);
    }

    private AlarmScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AlarmScheduler getInstance(Context context) {
        return new AlarmScheduler(context);
    }

    /** Sets the alarm for the next hour:minute (hour 1-12) in ampm, Calendar.AM or Calendar.PM. */
    public void setAlarm(int hour, int minute, int ampm) {
        Calendar time = Calendar.getInstance();
        // Calendar.HOUR runs from 0 to 11, so 12 becomes 0; together with AM_PM, 12 PM gives noon
        // and 12 AM gives midnight.
        time.set(Calendar.HOUR, hour % 12);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        time.set(Calendar.AM_PM, ampm);
        // A time that is not after now moves to tomorrow; for example, at 3 PM a 9 AM alarm is set
        // for the next morning.
        if (!time.after(Calendar.getInstance())) {
            time.add(Calendar.DATE, 1);
        }
        Intent intent = new Intent(context, AutoReciever.class);
        // The same request code and intent give the same PendingIntent on every call, so cancel
        // removes the alarm from an earlier call and at most one stays pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 200, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 this variant also fires while the device is idle in Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
        }
    }

    /** Asks for the update time, stores it, sets the alarm and hands the shown time to the listener. */
    public void showTimePicker(Context activity, final OnTimeSelectedListener listener) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Turns the stored 12-hour value into the dialog's 0-23 hour: the defaults 11 and PM give
        // 23, with minute 55, and a stored 12 AM gives 0.
        int hour = preferences.getInt("KEY_HOUR", 11) % 12 + ("PM".equals(preferences.getString("KEY_AM_PM", "PM")) ? 12 : 0);
        new TimePickerDialog(activity, (view, hourOfDay, minute) -> {
            // Maps back to 1-12: hourOfDay 0 becomes 12 AM and 13 becomes 1 PM.
            int hour12 = hourOfDay % 12 == 0 ? 12 : hourOfDay % 12;
            String amPm = hourOfDay < 12 ? "AM" : "PM";
            preferences.edit().putInt("KEY_HOUR", hour12).putInt("KEY_MINUTE", minute).putString("KEY_AM_PM", amPm).apply();
            setAlarm(hour12, minute, hourOfDay < 12 ? Calendar.AM : Calendar.PM);
            // Minutes under 10 get a leading zero, which gives text such as 1:05PM with no space
            // before the AM or PM.
            listener.onTimeSelected(hour12 + ":" + (minute > 9 ? "" + minute : "0" + minute) + amPm);
        }, hour, preferences.getInt("KEY_MINUTE", 55), false).show();
    }
}

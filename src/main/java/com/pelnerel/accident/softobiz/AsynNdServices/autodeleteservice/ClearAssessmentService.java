/*
 * Runs as a foreground service that deletes recycle-bin assessments whose start time is before
 * 11:59:59 PM seven days ago. onCreate posts the foreground notification and creates a Handler on
 * the thread that calls it. onStartCommand runs the deletion on a new thread, which posts the
 * final notification update and the stop calls back through that Handler. onStartCommand returns
 * START_NOT_STICKY, so the service is not recreated if killed mid-run.
 */
package com.pelnerel.accident.softobiz.AsynNdServices.autodeleteservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.NotificationUtil;

import app.storage.AppDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;

public class ClearAssessmentService extends Service {
    /**
     * JOB_ID names the foreground notification; the completion notice uses
     * JOB_COMPLETION_NOTIFICATION so that stopForeground(true), which removes the JOB_ID
     * notification, leaves the notice shown.
     */
    public static final int JOB_ID = 296483;
    public static final int JOB_COMPLETION_NOTIFICATION = 430392;
    private NotificationCompat.Builder mForegroundBuilder;
    private NotificationManager notificationManager;
    private String message;
    Handler mHandler;
    /**
     * Set only when the deletion loop throws; its message then replaces the completion text.
     */
    Exception mException;

    @Override
    public void onCreate() {
        super.onCreate();

        //region Create notification in foreground
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mForegroundBuilder = NotificationUtil.makeNotification("ClearAssessments", "DeletingAssessments...", "", getApplicationContext(), notificationManager, 2);
        mForegroundBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        mForegroundBuilder.setSmallIcon(android.R.drawable.ic_menu_delete);
        startForeground(JOB_ID, mForegroundBuilder.build());
        //endregion
        mHandler = new Handler();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(this::clearAssessmentsFromDatabaseWithAttachments).start();
        return START_NOT_STICKY;
    }


    public void clearAssessmentsFromDatabaseWithAttachments() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);
        Calendar calendar = Calendar.getInstance();
        System.out.println("Current date : " + (calendar.get(Calendar.MONTH) + 1) + "-"
                + calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.YEAR));
        // Worked case: run on day D at any hour, the cutoff becomes day D minus 7 at 11:59:59 PM,
        // so an item started on D minus 7 at 11:00 PM is deleted and one from D minus 6 at
        // 12:00:00 AM is kept.
        calendar.add(Calendar.DATE, -7);
        calendar.set(Calendar.HOUR, 11);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.AM_PM,Calendar.PM);
        System.out.println("date before 7 day: " + (calendar.get(Calendar.MONTH) + 1) + "-"
                + calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.YEAR));
        // Formatting and parsing with the same pattern drops milliseconds, so the cutoff compares
        // at the same second precision as the start times. If parsing failed, date stays null and
        // the first comparison throws into the catch below.
        String dateinString = formatter.format(calendar.getTime());

        Date date = null;
        try {
            date = formatter.parse(dateinString);
        } catch (ParseException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        try {
            ListIterator<RecycleAssessment> recycleIterator = AppDatabase.getInstance().getDao().loadRecycleAssessments().listIterator();
            while (recycleIterator.hasNext()) {
                RecycleAssessment item = recycleIterator.next();
                // startTime must match "dd/MM/yyyy hh:mm:ss a" with English AM/PM markers, as it is
                // written. A value that fails to parse ends the loop through the catch, and later
                // items are not checked.
                if (formatter.parse(item.getStartTime()).before(date)) {
                    System.out.println("RecycleBin Assessment IDS older than 7 days >>" + item.getStartTime());
                    AppDatabase.getInstance().getDao().deleteRecycledAssessment(item);
                }
            }
        } catch (Exception e) {
            mException = e;
            FirebasePostException.POSTEXCEPTION(e);
        } finally {
            message = "Deleting Assessments...";
            if (mException != null) {
                message = mException.getMessage();
            }
            // Notification and stop calls run on the Handler's thread; stopSelf ends the service
            // only after the notice has been updated.
            mHandler.post(() -> {
                mForegroundBuilder.setOngoing(false).setContentTitle("ClearAssessments").setSmallIcon(android.R.drawable.ic_menu_delete).setContentText(message);
                notificationManager.notify(JOB_COMPLETION_NOTIFICATION, mForegroundBuilder.build());
                stopForeground(true);
                stopSelf();
            });
        }
    }
}

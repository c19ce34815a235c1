/*
 * Shows one upload notification under a fixed id. The constructor posts an ongoing notification
 * with a 0–100 progress bar, updateProgress reposts it with a new value, and completed replaces it
 * with a success or error notice. On Android O and later the channel from Constant is created
 * before each post, since notifications there need a channel. Because every post uses the same id,
 * each one replaces the one before it.
 */
package com.pelnerel.accident.softobiz.AsynNdServices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.utilities.Constant;

public class NotificationHelper {

    /**
     * One id is shared by the progress and completion notifications, so only one of them is ever
     * shown.
     */
    private int NOTIFICATION_ID = 1;
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    private PendingIntent mContentIntent;
    private CharSequence mContentTitle = "Content Title";
    private Context mContext;
    private NotificationCompat.Builder mBuilder;

    public NotificationHelper(Context context) {
        mContext = context;
        createNotification();
    }

    private void createNotification() {
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =  new NotificationChannel(Constant.CHANNEL_ID, Constant.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }
        long when = System.currentTimeMillis();
        Intent notificationIntent = new Intent();
        // This PendingIntent wraps an empty Intent and is immutable; completed reuses it for the
        // final notification.
        mContentIntent = PendingIntent.getActivity(mContext, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        mBuilder = new NotificationCompat.Builder(mContext);
        // The notification is ongoing, so the user cannot swipe it away while the upload runs.
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload)
                .setProgress(100, 0, false)
                .setContentTitle("Accident Reporting...")
                .setTicker("Uploading...").setContentIntent(mContentIntent)
                .setOngoing(true).setWhen(when);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(Constant.CHANNEL_ID);
        }
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public void completed(String errorString) {
        // The ongoing notification is cancelled first, and a fresh builder makes the final one, so
        // the progress bar and ongoing flag are not carried over.
        mNotificationManager.cancel(NOTIFICATION_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =  new NotificationChannel(Constant.CHANNEL_ID, Constant.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.notify_tick)
                .setContentTitle("Assessment uploaded successfully")
                .setContentIntent(mContentIntent)
                .setWhen(System.currentTimeMillis());

        // errorString must not be null. A blank string keeps the success title and tick icon,
        // while any other text becomes the error title, body and warning icon.
        if (errorString.trim().length() != 0) {
            builder.setContentTitle("Error while uploading assessment");
            builder.setContentText(errorString);
            builder.setSmallIcon(R.drawable.warning_icon);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(Constant.CHANNEL_ID);
        }
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * progress is measured against a maximum of 100. The builder from the constructor is reused,
     * so its title and icon stay the same.
     */
    public void updateProgress(int progress) {
        mBuilder.setProgress(100, progress, false);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}

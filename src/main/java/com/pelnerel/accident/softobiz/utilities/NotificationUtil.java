/*
 * Builds notification builders for progress messages on one shared high-importance channel. Both
 * methods register that channel on Android 8.0 and later, then return a builder that the caller
 * still has to build and post. They differ only in how the user can dismiss the notification.
 */
package com.pelnerel.accident.softobiz.utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationUtil {
    /**
     * Returns a builder for a notification that closes when tapped. The ticker argument becomes
     * the content title, title becomes the short content text, and message fills the expanded
     * big-text view. The builder's own ticker text is fixed.
     */
    public static NotificationCompat.Builder makeClearNotification(String ticker, String title, String message, Context context, NotificationManager notificationManager, int priority) {
        final String NOTIFICATION_CHANNEL_ID = "com.example.softobiz.accidentform.softobiz.NotificationHelper";
        final String NOTIFICATION_NAME = "NotificationHelper_Channel";
        final String NOTIFICATION_DESC = "uploading files over server";
        // Channels exist only from API 26; on earlier versions the channel ID is ignored and the
        // priority set on the builder applies instead. Registering the same ID on every call
        // reuses the one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_NAME, importance);
            notificationChannel.setDescription(NOTIFICATION_DESC);
            // A null manager skips registration, so the builder relies on the channel having been
            // registered by an earlier call.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(ticker)
                .setContentText(title)
                .setPriority(priority)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setTicker("Progress notification created");
    }

    /**
     * Same channel and content mapping as makeClearNotification, but the notification is ongoing.
     * The user cannot swipe it away, and it stays until code cancels it.
     */
    public static NotificationCompat.Builder makeNotification(String ticker, String title, String message, Context context, NotificationManager notificationManager, int priority) {
        final String NOTIFICATION_CHANNEL_ID = "com.example.softobiz.accidentform.softobiz.NotificationHelper";
        final String NOTIFICATION_NAME = "NotificationHelper_Channel";
        final String NOTIFICATION_DESC = "uploading files over server";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_NAME, importance);
            notificationChannel.setDescription(NOTIFICATION_DESC);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(ticker)
                .setContentText(title)
                .setPriority(priority)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setOngoing(true)
                .setTicker("Progress notification created");
    }
}

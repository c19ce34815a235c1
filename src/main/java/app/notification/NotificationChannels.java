/*
 * Registers two channels on Android 8 and later, and builds notifications for either one through
 * NotificationUtil.makeNotification. The high-priority builder keeps whatever channel
 * makeNotification sets. The low-priority builder moves the notification onto its own quiet
 * channel. createNotificationChannels has to run before either channel is used, because on those
 * versions a notification posted to a channel that does not exist is not shown.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelnerel.accident.softobiz.utilities.Constant;
import com.pelnerel.accident.softobiz.utilities.NotificationUtil;

/**
 * The app's notification channels: the shared one of NotificationUtil, and a quiet one for the
 * background steps of an update.
 */
public class NotificationChannels {

    /**
     * Derived from the shared id by appending ".low", so the two channels never share an id.
     */
    static final String LOW_PRIORITY_CHANNEL_ID = Constant.CHANNEL_ID + ".low";

    public static void createNotificationChannels(Context context) {
        // NotificationChannel exists only from API 26. Older versions rely on the priority set on
        // each builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(Constant.CHANNEL_ID, Constant.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(Constant.VERBOSE_NOTIFICATION_CHANNEL_DESCRIPTION);
            // Creating a channel that already exists keeps the user's settings for it, so
            // repeating this on every start changes only its name and description.
            notificationManager.createNotificationChannel(channel);
            notificationManager.createNotificationChannel(new NotificationChannel(LOW_PRIORITY_CHANNEL_ID,
                    Constant.CHANNEL_NAME + "_Low", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static NotificationCompat.Builder buildAccidentNotification(String ticker, String title, String message, Context context, NotificationManager notificationManager) {
        // PRIORITY_HIGH decides how the notification is presented only before API 26. From then
        // on, the channel's importance decides.
        return NotificationUtil.makeNotification(ticker, title, message, context, notificationManager, NotificationCompat.PRIORITY_HIGH);
    }

    public static NotificationCompat.Builder buildAccidentNotificationLowPriority(String ticker, String title, String message, Context context, NotificationManager notificationManager) {
        // setChannelId overrides the channel that makeNotification chose. setOnlyAlertOnce stops
        // updates of the same notification from sounding again.
        return NotificationUtil.makeNotification(ticker, title, message, context, notificationManager, NotificationCompat.PRIORITY_LOW)
                .setChannelId(LOW_PRIORITY_CHANNEL_ID).setOnlyAlertOnce(true);
    }
}

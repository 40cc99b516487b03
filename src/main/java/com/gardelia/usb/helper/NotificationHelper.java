/*
 * Builds and posts an ongoing notification with id 10010 that reopens SourceSendActivity when
 * tapped. getInstance hands out one lazily created shared helper. show creates a low-importance
 * channel on API 26 and later, then posts the notification. cancel removes it and drops the
 * manager and notification references, and show fetches the manager again, so show can be called
 * after cancel.
 */
package com.gardelia.usb.helper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.gardelia.usb.SourceSendActivity;
import com.talrarex.client.R;

public class NotificationHelper {
    private Context context;
    private NotificationChannel channel;
    public Notification notification;
    /**
     * Volatile so the double-checked locking in getInstance never lets a thread see a partly
     * constructed instance.
     */
    private static volatile NotificationHelper instance;
    private NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        context.getResources().getString(R.string.usb_cast_channel);
    }

    private PendingIntent createLaunchIntent() {
        final Intent notificationIntent = new Intent(context, SourceSendActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With the launcher action and category, the reset flag brings an existing task forward
        // rather than starting a fresh copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 together with FLAG_UPDATE_CURRENT reuses a single PendingIntent and
        // updates it in place.
        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The first caller's context is kept for the life of the process; contexts passed in later
     * calls are ignored.
     */
    public static NotificationHelper getInstance(Context context) {

        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper(context);
                }
            }
        }
        return instance;
    }

    public void cancel() {
        if (notificationManager != null) {
            // The id must match the one used in notify for the notification to be removed.
            notificationManager.cancel(10010);
            notificationManager = null;
        }
        if (notification != null) {
            notification = null;
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public void show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not replace it; later calls can only
            // update its name.
            channel = new NotificationChannel("channel_line_jaldeza", context.getString(R.string.usb_cast_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_line_jaldeza");
            builder.setSmallIcon(R.mipmap.ic_usb_cast);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(createLaunchIntent());
            // Priority only matters before API 26; from then on the channel's low importance
            // decides how it is shown.
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setTicker(context.getString(R.string.notification_ticker));
            // Ongoing notifications cannot be swiped away, so only cancel removes this one.
            builder.setOngoing(true);
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder.setContentText(context.getResources().getString(R.string.usb_cast_text));
            builder.setChannelId(channel.getId());
            notification = builder.build();
        } else {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id given to the compat builder is ignored below API 26.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_line_jaldeza");
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.mipmap.ic_usb_cast);
            builder.setContentText(context.getResources().getString(R.string.usb_cast_text));
            builder.setContentIntent(createLaunchIntent());
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setTicker(context.getString(R.string.notification_ticker));
            builder.setOngoing(true);

            notification = builder.build();
        }

        // Posting again with the same id replaces the current notification instead of adding a
        // second one.
        notificationManager.notify(10010, notification);
    }


}

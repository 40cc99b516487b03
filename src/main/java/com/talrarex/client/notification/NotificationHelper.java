/*
 * Keeps one ongoing notification, id 10086, whose body is a custom RemoteViews built from the
 * share layout and kept for the object's lifetime. Callers get the shared object from getInstance
 * and call buildNotification to create the channel (on Android 8.0 and later), build the
 * Notification and publish it. They then call updateStatus or setDeviceName to change the views.
 * updateStatus republishes by notifying again with the same id, while setDeviceName only edits the
 * views and relies on a later notify. cancelNotification removes the notification and clears the
 * manager and Notification fields, so later notify attempts do nothing until buildNotification
 * runs again.
 */
package com.talrarex.client.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.talrarex.client.R;
import com.talrarex.client.activity.ScreenMainActivity;
import com.talrarex.client.constant.Constant;

/**
 * 常驻通知栏的管理，通知内容为自定义的 RemoteViews。
 * NotificationManager 以相同的 id 重新 notify 即可更新通知。
 */
public class NotificationHelper {

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed helper.
     */
    private volatile static NotificationHelper instance;
    //需要获取当前的context
    private Context context;
    //构造 NotificationChannel
    private NotificationChannel channel;
    //Notification 的显示内容，这里是自定义的 RemoteViews
    private RemoteViews remoteViews;
    /**
     * Null until buildNotification runs, and null again after cancelNotification; postNotification
     * and updateStatus skip publishing while it is null.
     */
    public Notification notification;
    /**
     * Fetched in the constructor, fetched again by buildNotification, and set to null by
     * cancelNotification.
     */
    private NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        //获取系统的通知管理器
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same RemoteViews is used for every later change: setDeviceName and updateStatus edit
        // it, and buildNotification hands it to the builder as the notification body.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notify_share);
        final String notificationText = context.getResources().getString(R.string.notification_desc);
        if (remoteViews != null) {
            remoteViews.setTextViewText(R.id.notification_desc, notificationText);
        }
    }

    /**
     * Uses the launcher's action and category for ScreenMainActivity, so a tap opens the app as
     * the launcher would; request code 0 with FLAG_UPDATE_CURRENT means repeated calls refer to
     * one PendingIntent.
     */
    private PendingIntent createContentIntent() {
        Intent intent= new Intent(context, ScreenMainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * 获取单例
     * @param context
     * @return: com.talrarex.client.notification.NotificationHelper
     */
    public static NotificationHelper getInstance(Context context) {
        // Double-checked locking: only the first call constructs the helper, so the context passed
        // then is the one kept, and contexts passed by later calls are ignored.
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * 用于更新通知
     */
    public void postNotification() {
        // Publishing needs both fields, so before buildNotification or after cancelNotification
        // this call does nothing.
        if (notificationManager != null && notification != null) {
            notificationManager.notify(10086, notification);
        }
    }

    /**
     * 取消通知
     */
    public void cancelNotification() {
        //通过ID删除对应通知
        if (notificationManager != null) {
            // Cancels this id, then every notification the app posted; nulling the manager
            // afterwards makes every notify path skip until buildNotification fetches the manager
            // again.
            notificationManager.cancel(10086);
            notificationManager.cancelAll();
            notificationManager = null;
        }
        if (notification != null) {
            notification = null;
        }
    }

    /**
     * 设置设备名
     * @param name
     */
    public void setDeviceName(String name) {
        // Only edits the view; the new name appears after the next notify, for example from
        // updateStatus or postNotification.
        if (remoteViews == null) {
            return;
        }
        remoteViews.setTextViewText(R.id.notification_receiver_device_name, name);
    }

    /**
     * 依据投屏状态来更新通知栏
     * @param status 0: 空闲, 1: 投屏中, 2: 已暂停
     */
    public void updateStatus(int status, boolean autoSocket) {
        // Each status case sets the device name, the tip button's visibility and text, and the
        // tv_add_url text; any other status leaves the views unchanged but still rebinds the
        // tv_add_url click and republishes.
        String buttonDesc;
        switch (status) {
            case 0:
                // 空闲状态：隐藏按钮，显示等待连接
                setDeviceName(Constant.RECEIVER_DEVICES_NAME);
                remoteViews.setViewVisibility(R.id.tv_tip_button, View.GONE);
                buttonDesc = context.getResources().getString(R.string.waiting_connect);
                remoteViews.setTextViewText(R.id.tv_add_url, buttonDesc);
                break;
            case 1:
                setDeviceName(Constant.RECEIVER_DEVICES_NAME);
                remoteViews.setViewVisibility(R.id.tv_tip_button, View.VISIBLE);
                buttonDesc = context.getResources().getString(R.string.cast_paused);
                remoteViews.setTextViewText(R.id.tv_tip_button, buttonDesc);
                buttonDesc = context.getResources().getString(R.string.stop_cast);
                remoteViews.setTextViewText(R.id.tv_add_url, buttonDesc);
                // 投屏状态下且为 autoSocket 时，才设置 button 的暂停点击事件
                if (autoSocket) {
                    // The tip button gets its pause broadcast only here; when autoSocket is false
                    // this call sets no click intent for it, so it keeps whatever intent an
                    // earlier call set.
                    Intent pauseIntent = new Intent(context, NotifyReceiver.class);
                    pauseIntent.setAction("com.talrarex.client.notification.intent.action.PauseCastScreen");
                    PendingIntent pendingPauseIntent = PendingIntent
                            .getBroadcast(context, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.tv_tip_button, pendingPauseIntent);
                }
                break;
            case 2:
                setDeviceName(Constant.RECEIVER_DEVICES_NAME);
                remoteViews.setViewVisibility(R.id.tv_tip_button, View.GONE);
                buttonDesc = context.getResources().getString(R.string.cancel_cast);
                remoteViews.setTextViewText(R.id.tv_add_url, buttonDesc);
                break;
            default:
                break;
        }
        // tv_add_url always sends StartCastScreen carrying the status it was drawn for, and
        // NotifyReceiver forwards that value; for example, a click while status 1 is shown posts
        // 1. Request code 2 is shared with the pause intent, but the different actions keep the
        // two PendingIntents apart, and FLAG_UPDATE_CURRENT replaces the extra with the latest
        // status.
        Intent startIntent = new Intent(context, NotifyReceiver.class);
        startIntent.setAction("com.talrarex.client.notification.intent.action.StartCastScreen");
        startIntent.putExtra("ScreenShowStatus", status);
        PendingIntent pendingStartIntent = PendingIntent
                .getBroadcast(context, 2, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.tv_add_url, pendingStartIntent);

        // RemoteViews changes show only after a notify with the same id; this is skipped if
        // buildNotification has not run or cancelNotification cleared the fields.
        if (notificationManager != null && notification != null) {
            // 必须要 publish 更新通知栏
            notificationManager.notify(10086, notification);
        }
    }

    /**
     * 构建并发布通知
     */
    @SuppressLint("ObsoleteSdkInt")
    public void buildNotification() {
        // From Android 8.0 a notification needs a channel, and creating "channel_jaldeza" again
        // with the same id does not add a second one. On these versions the channel's
        // IMPORTANCE_LOW decides how the notification is shown, and setPriority affects only older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //实例化NotificationChannel用来设置渠道的属性，构造方法中包括channelId，channelName，以及优先级
            channel = new NotificationChannel("channel_jaldeza",
                    context.getString(R.string.notification_desc),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder builder= new NotificationCompat.Builder(context, "channel_jaldeza");
            //设置小图标
            builder.setSmallIcon(R.mipmap.ic_launcher);
            //设置通知显示时间
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(createContentIntent());
            //设置RemoteView为通知布局
            builder.setContent(remoteViews);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setTicker(context.getString(R.string.notification_ticker));
            // Ongoing stops the user from swiping it away; cancelNotification removes it.
            builder.setOngoing(true);
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder.setContentText(context.getResources().getString(R.string.notification_desc));
            builder.setChannelId(channel.getId());
            notification = builder.build();
        } else {
            // Below Android 8.0 no channel is created, the channel id given to the builder is
            // ignored, and setPriority decides the ranking.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder= new NotificationCompat.Builder(context, "channel_jaldeza");
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentText(context.getResources().getString(R.string.notification_desc));
            builder.setContentIntent(createContentIntent());
            builder.setCustomContentView(remoteViews);
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setTicker(context.getString(R.string.notification_ticker));
            builder.setOngoing(true);
            notification = builder.build();
        }

        // Publishes under the same id 10086 that postNotification, updateStatus and
        // cancelNotification use, so a rebuild replaces the earlier notification instead of adding
        // one.
        notificationManager.notify(10086, notification);
    }
}

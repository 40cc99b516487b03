/*
 * Turns clicks on the notification's buttons, which arrive as broadcasts from NotificationHelper's
 * PendingIntents, into EventBus posts tagged "ScreenShowStatus". The pause action always posts 2.
 * The start action posts the status stored in the intent, or -1 when the extra is missing, and
 * other actions post nothing.
 */
package com.talrarex.client.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.blankj.utilcode.util.LogUtils;

import org.simple.eventbus.EventBus;

/**
 * 接收通知栏按钮的点击广播，并转发投屏状态
 */
public class NotifyReceiver extends BroadcastReceiver {

    private static String TAG = NotifyReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action =  intent.getAction();
        LogUtils.i(TAG, "onReceive: action = " + action);
        switch (action) {
            case "com.talrarex.client.notification.intent.action.PauseCastScreen":
                EventBus.getDefault().post(2, "ScreenShowStatus");
                break;
            case "com.talrarex.client.notification.intent.action.StartCastScreen":
                int showStatus = intent.getIntExtra("ScreenShowStatus", -1);
                EventBus.getDefault().post(showStatus, "ScreenShowStatus");
                break;

        }
    }
}

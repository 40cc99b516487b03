/*
 * Prepares DLNA for the main screen. It gives the activity a fresh, empty device list, then sets
 * the shared DlnaManager's display name, server IP and renderer listener from Constant and the
 * activity. Running it again discards any devices already in the old list.
 */
package com.talrarex.client.activity;

import com.talrarex.client.XbhApplication;
import com.talrarex.client.constant.Constant;

import app.dlna.DlnaManager;

import java.util.ArrayList;

class InitDevicesRunnable implements Runnable {
    final ScreenMainActivity activity;
    InitDevicesRunnable(ScreenMainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        // 初始化中
        activity.dlnaDevices = new ArrayList<>();
        DlnaManager.getInstance(XbhApplication.getContext()).setDisplayName(Constant.DEVICES_HOST_NAME);
        DlnaManager.getInstance(XbhApplication.getContext()).setServerIp(Constant.DEVICES_HOST_ADDRESS);
        DlnaManager.getInstance(XbhApplication.getContext()).setRendererListener(activity.rendererListener);
    }
}

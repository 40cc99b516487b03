/*
 * A started, unbound service. Each start command first tears down any previous cast, then opens
 * the accessory's descriptor and builds the capture controller, the connection and the stream
 * controller on it before reading begins. Screen-state broadcasts go to a ScreenStateCallback
 * holding this service, which is why screenOffTimer and streamController are package-visible. A
 * detach broadcast stops the service, and onDestroy runs the same teardown as a restart, roughly
 * in reverse order of setup.
 */
package com.gardelia.usb;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjectionManager;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.blankj.utilcode.util.LogUtils;
import com.gardelia.usb.accessory.AccessoryConnection;
import com.gardelia.usb.controller.UsbScreenController;
import com.gardelia.usb.controller.UsbStreamController;
import com.gardelia.usb.helper.NotificationHelper;
import com.talrarex.client.broadcast.BroadcastHelper;
import com.talrarex.client.constant.MediaCodecConfig;

/**
 * Foreground service of one USB accessory cast: opens the accessory, queries the sink through
 * UsbStreamController (which starts and stops the capture), stops the stream when the screen
 * stays off for 15 seconds, and ends when the accessory is detached.
 */
public class UsbControlService extends Service implements UsbStreamController.Callbacks {
    static String TAG = "UsbControlService";
    static final String EXTRA_RESULT_CODE = "resultCode";
    static final String EXTRA_RESULT_DATA = "resultData";

    CountDownTimer screenOffTimer;
    UsbStreamController streamController;
    private AccessoryConnection connection;
    private BroadcastHelper broadcastHelper;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it covers the whole life of the
     * service, across restarts of the cast.
     */
    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SourceSendActivity.logger.log("USB accessory detached");
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going to the foreground comes before any early return below, so even a failed start
        // meets the startForegroundService requirement.
        NotificationHelper.getInstance(this).show();
        startForeground(10010, NotificationHelper.getInstance(this).notification);
        // A new start, such as a second consent, closes the previous cast first, so at most one
        // connection and controller pair exists.
        stopCast();
        UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        // A null descriptor, from a missing extra or an accessory that cannot be opened, stops the
        // service, which then runs onDestroy.
        ParcelFileDescriptor fd = accessory != null ? ((UsbManager) getSystemService(Context.USB_SERVICE)).openAccessory(accessory) : null;
        if (fd == null) {
            SourceSendActivity.logger.log("Could not open the USB accessory");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Updates the shared codec configuration for this device before the controllers are
        // created.
        MediaCodecConfig.dynamicChangeResolution(this);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // A missing result code defaults to 0.
        UsbScreenController screenController = new UsbScreenController(manager,
                intent.getIntExtra(EXTRA_RESULT_CODE, 0), intent.getParcelableExtra(EXTRA_RESULT_DATA));
        connection = new AccessoryConnection(SourceSendActivity.logger, fd);
        // This service appears twice among the arguments; it also implements
        // UsbStreamController.Callbacks.
        streamController = new UsbStreamController(this, connection, this, screenController);
        broadcastHelper = new BroadcastHelper(this);
        broadcastHelper.register(new ScreenStateCallback(this));
        // The reader thread starts before streamController.start, so any reply the accessory sends
        // is already being read.
        connection.startReading();
        streamController.start();
        // Without a new intent there would be no accessory or consent to use, so the system is not
        // asked to restart the service.
        return START_NOT_STICKY;
    }

    /**
     * Each step checks for null and then clears its field, so a second call does nothing.
     */
    private void stopCast() {
        if (screenOffTimer != null) {
            screenOffTimer.cancel();
            screenOffTimer = null;
        }
        if (broadcastHelper != null) {
            broadcastHelper.unregister();
            broadcastHelper = null;
        }
        if (streamController != null) {
            streamController.stop();
            streamController = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    @Override
    public void onDisplayAdded(String str) {
        LogUtils.i(TAG, "USB cast started");
    }

    @Override
    public void onDisplayRemoved(String str) {
        LogUtils.i(TAG, "USB cast stopped");
    }

    @Override
    public void onDestroy() {
        // The cast is torn down before the detach receiver is removed and the notification
        // dropped.
        stopCast();
        unregisterReceiver(detachReceiver);
        NotificationHelper.getInstance(this).cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding gives no interface.
        return null;
    }
}

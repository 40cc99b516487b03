/*
 * Runs a background service that shows a floating delay view and keeps the screen-cast stream
 * settings in step with the display orientation. Orientation arrives two ways: a receiver for
 * configuration-change broadcasts reads the display rotation, and onConfigurationChanged passes
 * the new configuration orientation. Both go through changeOrientation, which ignores repeats. On
 * a real change it moves the view, rewrites the shared screen and stream sizes in Constant and
 * MediaCodecConfig, calls MediaCodecConfig.resetConfig, then starts RtspService. onCreate
 * registers the receiver, and onDestroy unregisters it and clears the view.
 */
package com.talrarex.client.ping;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.constant.MediaCodecConfig;
import com.talrarex.client.rtsp.RtspService;
import com.talrarex.client.view.xfloatview.XFloatView;

import java.util.Timer;
import java.util.TimerTask;

public class CastDelayService extends Service {

    private DelayFloatView floatView = null;

    private Timer timer;
    private TimerTask timerTask;
    private static final String TAG = CastDelayService.class.getSimpleName();
    /**
     * Holds the last orientation applied; because it starts at portrait, a first portrait report
     * changes nothing.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no view yet, the rotation defaults to 0 and is treated as portrait.
            int rotation = floatView != null ? floatView.getWindowManager().getDefaultDisplay().getRotation() : 0;
            switch (rotation) {
                case Surface.ROTATION_0:    // 正常画面
                case Surface.ROTATION_180:  // 翻转180度的画面
                    LogUtils.d("ConfigChangeReceiver ROTATION_0 - ROTATION_180");
                    changeOrientation(Configuration.ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:   // 旋转 90度角度
                case Surface.ROTATION_270:  // 旋转 270度角度
                    LogUtils.d("ConfigChange ROTATION_90 - ROTATION_270");
                    changeOrientation(Configuration.ORIENTATION_LANDSCAPE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        this.registerReceiver(configChangeReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands reuse the existing view, so only one floating view is shown.
        if (floatView == null) {
            floatView = new DelayFloatView(this);
            floatView.initFloatViewPosition(20, 100);
            floatView.show();
        }

        // Asks the system to restart the service with the last intent if the process is killed.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        if (configChangeReceiver != null) {
            // The null check and the reset keep the receiver from being unregistered twice.
            unregisterReceiver(configChangeReceiver);
            configChangeReceiver = null;
        }
        LogUtils.d(TAG, "stopTimer");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (floatView != null) {
            floatView.clear();
            floatView = null;
        }
        super.onDestroy();
    }

    private void changeOrientation(int newOrientation) {
        if (orientation == newOrientation) {
            return;
        }
        orientation = newOrientation;
        if (floatView != null) {
            floatView.updateViewPosition(20, 100);
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Maps portrait (1) to 0 and landscape (2) to 1; any other value, such as undefined coming
        // from onConfigurationChanged, also becomes 1.
        MediaCodecConfig.orientation = (newOrientation == Configuration.ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE) - 1;
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        Constant.screen_real_w = screenWidth;
        Constant.screen_real_h = screenHeight;
        //设置投屏流大小
        MediaCodecConfig.screen_w = newOrientation == Configuration.ORIENTATION_PORTRAIT ? 1080 : 1920;
        MediaCodecConfig.screen_h = newOrientation == Configuration.ORIENTATION_PORTRAIT ? 1920 : 1080;
        MediaCodecConfig.resetConfig();

        // resetConfig has already run, so RtspService starts with the new settings in place; the
        // rotation extra carries the Configuration value, not the Surface rotation.
        Intent intent = new Intent(CastDelayService.this, RtspService.class);
        intent.putExtra("rotation", newOrientation);
        startService(intent);
        LogUtils.d("onOrientationChange screen_real_w = " + screenWidth + "  screen_real_h = " + screenHeight,
                " screen_w == " + MediaCodecConfig.screen_w,
                "screen_h == " + MediaCodecConfig.screen_h);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.d("onConfigurationChanged rotation = " + newConfig.orientation);
        // The orientation check in changeOrientation stops this callback and the broadcast
        // receiver from applying the same change twice.
        changeOrientation(newConfig.orientation);
    }

}

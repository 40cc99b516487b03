/*
 * Listens for screen on/off, unlock and media-volume broadcasts and relays them to one
 * VolumeListener, with the volume converted to a percentage scale. Construct it with a Context and
 * call register to attach the receiver, which also reports the current screen state at once. Call
 * unregister when done; calling it without a prior register makes Android throw.
 */
package com.talrarex.client.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.PowerManager;

import com.blankj.utilcode.util.LogUtils;

public class BroadcastHelper {

    private String tag = BroadcastHelper.class.getSimpleName();

    private ActionReceiver receiver;

    private Context context;
    private VolumeListener listener;
    private AudioManager audioManager;
    /**
     * Top step of the music stream, used as the divisor when turning the current step into a
     * percentage.
     */
    private int maxVolume = 0;

    public int getCurrentVolume() {
        if (audioManager != null) {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // -1 signals that no AudioManager was obtained; the receiver logs this value instead of
        // reporting it.
        return -1;
    }

    public BroadcastHelper(Context context) {
        this.context = context;
        receiver = new ActionReceiver();
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } else {
            maxVolume = 15; // 默认是15
        }
    }

    public void register(VolumeListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); // 比如home, recentsapps
        filter.addAction("android.media.VOLUME_CHANGED_ACTION"); // 音量变化
        context.registerReceiver(receiver, filter);
        PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);

        // Screen broadcasts arrive only on change, so the present state is reported right after
        // registering to give the listener a starting point.
        if (powerManager.isScreenOn()) {
            if (this.listener != null)
                this.listener.onScreenOn();
        } else {
            if (this.listener != null)
                this.listener.onScreenOff();
        }
    }

    /**
     * Detaches the receiver; this is only valid after register.
     */
    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    private class ActionReceiver extends BroadcastReceiver {
        private String lastAction = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            lastAction = action;
            // Close-system-dialogs broadcasts match no case and are ignored.
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    listener.onScreenOn();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    listener.onScreenOff();
                    break;
                case Intent.ACTION_USER_PRESENT:
                    listener.onUserPresent();
                    break;
                case "android.media.VOLUME_CHANGED_ACTION":
                    int volume = getCurrentVolume();
                    if (volume >= 0) {
                        // Maps step 0 to 100 and the top step to 200: with a maximum of 15 and
                        // step 6, 6 × 6.667 + 100 gives 140.
                        float proportion = 100f / maxVolume;
                        float percent = volume * proportion + 100;
                        listener.onVolumeChanged((int) percent);
                    } else {
                        LogUtils.d(tag, "volume值格式不对" + volume);
                    }
                    break;
            }
        }
    }

    public interface VolumeListener {
        /**
         * 音量变化的回调
         *
         * @param volume percent 100～200
         */
        void onVolumeChanged(int volume);

        /**
         * Screen ON
         */
        void onScreenOn();

        /**
         * Screen OFF
         */
        void onScreenOff();

        /**
         * 解锁
         */
        void onUserPresent();
    }
}

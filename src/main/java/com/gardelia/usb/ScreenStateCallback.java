/*
 * Watches screen on, off and user-present broadcasts and keeps one countdown in the shared
 * UsbControlService's screenOffTimer field. Turning the screen off starts a 15-second countdown,
 * and when it finishes the service's stream controller is stopped. Either wake event cancels the
 * countdown and clears the field first. A null field means no countdown is pending. Volume changes
 * are ignored.
 */
package com.gardelia.usb;

import android.os.CountDownTimer;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.broadcast.BroadcastHelper;

class ScreenStateCallback implements BroadcastHelper.VolumeListener {
    /**
     * Owner of the screenOffTimer and streamController fields that these callbacks read and
     * replace.
     */
    final UsbControlService controlService;

    ScreenStateCallback(UsbControlService usbControlService) {
        this.controlService = usbControlService;
    }

    @Override
    public void onVolumeChanged(int percent) {
    }

    @Override
    public void onScreenOn() {
        LogUtils.i(UsbControlService.TAG, "ACTION_SCREEN_ON");
        if (this.controlService.screenOffTimer != null) {
            this.controlService.screenOffTimer.cancel();
            // The field must be cleared as well as the timer cancelled, because onScreenOff only
            // builds a new timer while the field is null.
            this.controlService.screenOffTimer = null;
        }
    }

    @Override
    public void onScreenOff() {
        LogUtils.i(UsbControlService.TAG, "ACTION_SCREEN_OFF");
        // A second screen-off while a countdown is pending keeps the existing timer, so the 15
        // seconds count from the first screen-off.
        if (this.controlService.screenOffTimer == null) {
            // Stop streaming if the screen stays off for 15 seconds
            this.controlService.screenOffTimer = new CountDownTimer(15000L, 1000L) {
                @Override // android.os.CountDownTimer
                public void onFinish() {
                    // After finishing, the timer stays in the field until a screen-on or
                    // user-present event clears it.
                    if (ScreenStateCallback.this.controlService.streamController != null) {
                        ScreenStateCallback.this.controlService.streamController.stop();
                    }
                }

                @Override // android.os.CountDownTimer
                public void onTick(long millisUntilFinished) {
                }
            };
            this.controlService.screenOffTimer.start();
        }
    }

    @Override
    public void onUserPresent() {
        LogUtils.i(UsbControlService.TAG, "ACTION_USER_PRESENT");
        if (this.controlService.screenOffTimer != null) {
            this.controlService.screenOffTimer.cancel();
            this.controlService.screenOffTimer = null;
        }
    }
}

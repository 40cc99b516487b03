/*
 * Forwards volume and screen broadcasts to the service. Volume changes are stored in RtcpStatus
 * and announced as an UPDATE response code. Screen-off starts a 15-second countdown kept in
 * service.countDownTimer. Screen-on or user-present cancels that countdown and clears the field,
 * so message 35 goes out only if the screen stays off for the full 15 seconds.
 */
package com.talrarex.client.rtsp;

import android.os.CountDownTimer;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.broadcast.BroadcastHelper;
import com.talrarex.client.rtcp.RtcpStatus;
import com.talrarex.client.rtcp.status.ResponseCodeStatus;

class ScreenStateListener implements BroadcastHelper.VolumeListener {
    final RtspService service;

    ScreenStateListener(RtspService service) {
        this.service = service;
    }

    @Override
    public void onVolumeChanged(int volume) {
        RtcpStatus.volume = volume;
        service.updateResponseCode(ResponseCodeStatus.UPDATE);
    }

    @Override
    public void onScreenOn() {
        LogUtils.i(RtspService.TAG, "ACTION_SCREEN_ON");
        if (service.countDownTimer != null) {
            service.countDownTimer.cancel();
            // Nulling the field lets the next screen-off build a fresh timer.
            service.countDownTimer = null;
        }
    }

    @Override
    public void onScreenOff() {
        LogUtils.i(RtspService.TAG, "ACTION_SCREEN_OFF");
        // The null check keeps at most one countdown. A second screen-off during a countdown
        // leaves it running rather than restarting the 15 seconds.
        if (service.countDownTimer == null) {
            service.countDownTimer = new CountDownTimer(15000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Message 35 is raised only for castType 0 and only when a listener is set.
                    // onTick does nothing.
                    if (service.listener != null && service.castType == 0) {
                        service.listener.onMessage(35);
                    }
                }
            };
            service.countDownTimer.start();
        }
    }

    @Override
    public void onUserPresent() {
        LogUtils.i(RtspService.TAG, "ACTION_USER_PRESENT");
        if (service.countDownTimer != null) {
            service.countDownTimer.cancel();
            service.countDownTimer = null;
        }
    }
}

package com.talrarex.client.rtsp;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.constant.Constant;

import java.util.TimerTask;

/**
 * Each run sends one keep-alive and raises retryCount. Once it reaches 4, every tick while it
 * stays there clears optionAccepted and reports error 2.
 */
class HeartbeatTask extends TimerTask {
    final RtspClient client;

    HeartbeatTask(RtspClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        String sendData = new Request().doActive(Constant.session);
        client.sendBytes(sendData.getBytes());
        client.retryCount++;
        if (client.retryCount >= 4) {
            client.optionAccepted = false;
            LogUtils.e("RtspClient", "心跳包发送次数 == " + client.retryCount);
            client.notifyError(2);
        }
    }
}

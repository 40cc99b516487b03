package com.talrarex.client.rtsp;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.constant.Constant;

import java.util.TimerTask;

/**
 * Each run raises retryCount and sends one keep-alive. Once it reaches 4, every tick while it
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
        // raised before sending: the ack's reset, on the reader thread, must come after it
        client.retryCount++;
        client.sendBytes(sendData.getBytes());
        if (client.retryCount >= 4) {
            client.optionAccepted = false;
            LogUtils.e("RtspClient", "心跳包发送次数 == " + client.retryCount);
            client.notifyError(2);
        }
    }
}

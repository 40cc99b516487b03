/*
 * Writes one freshly built status packet to a client's buffered output stream, and skips silently
 * when the client is not connected or no ssrc is set.
 */
package com.talrarex.client.rtcp;

import android.text.TextUtils;

import com.talrarex.client.constant.Constant;

import java.io.IOException;

class StatusSendTask implements Runnable {
    final RtcpClient client;

    StatusSendTask(RtcpClient rtcpClient) {
        this.client = rtcpClient;
    }

    @Override
    public void run() {
        try {
            // Only IOException is caught; a non-numeric ssrc throws from buildPacket out of run.
            if (client.outputStream != null && !TextUtils.isEmpty(Constant.ssrc)) {
                byte[] bytes = RtcpPacketBuilder.buildPacket();
                client.outputStream.write(bytes);
                client.outputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

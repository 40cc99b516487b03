/*
 * Reads the socket input in two-byte chunks on its own thread. It reports connectSuccess when a
 * chunk reads OK, and socketDisconnect once a read fails or the stream ends, after which the loop
 * stops.
 */
package com.talrarex.client.sender;

import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.sender.listener.OnTcpReadListener;

import java.io.BufferedInputStream;
import java.io.IOException;

public class TcpReadThread extends Thread {
    private BufferedInputStream input;
    private volatile boolean running;
    private OnTcpReadListener listener;

    public TcpReadThread(BufferedInputStream input, OnTcpReadListener listener) {
        this.input = input;
        this.listener = listener;
        this.running = true;
    }

    public void close() {
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.running = false;
        this.interrupt();
    }

    @Override
    public void run() {
        super.run();
        while (running) {
            try {
                if (listener != null) {
                    // A read may fill only one byte. The second byte then stays zero and the
                    // string cannot equal OK, and an OK split across two reads is not matched
                    // either.
                    byte[] bytes = new byte[2];
                    // End of stream becomes an IOException, so it takes the same disconnect path
                    // as a read error.
                    if (input.read(bytes) < 0) {
                        throw new IOException("end of stream");
                    }
                    String data = new String(bytes);
                    if (!TextUtils.isEmpty(data)) {
                        if (TextUtils.equals(data, "OK")) {
                            listener.connectSuccess();
                        }
                    }
                }
            } catch (IOException e) {
                // Clearing running here ends the loop after a single disconnect report.
                running = false;
                listener.socketDisconnect();
                LogUtils.e("TcpReadThread", "socketDisconnect " + e);
            }
        }
    }
}

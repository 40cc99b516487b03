/*
 * Owns a TCP control connection to the configured server. connect opens the socket on the network
 * executor, sends the ssrc, starts a RtcpReadThread to receive status frames and queues one status
 * packet. disconnect tears everything down on the same executor. The buffered output stream is
 * package-visible so StatusSendTask can write built packets to it.
 */
package com.talrarex.client.rtcp;

import androidx.constraintlayout.motion.widget.b;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.reverse.server.TouchServer;
import com.talrarex.client.rtcp.listener.OnRtcpReadListener;
import com.talrarex.client.utils.AppExecutors;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class RtcpClient {
    public static final String TAG = TouchServer.class.getSimpleName();
    private BufferedInputStream inputStream;
    BufferedOutputStream outputStream;
    private Socket socket;

    private RtcpReadThread readThread;


    /**
     * Queues a packet built from the current RtcpStatus values; nothing is sent until connect has
     * set outputStream.
     */
    public void sendStatus() {
        AppExecutors.getInstance().networkIO().execute(new StatusSendTask(this));

    }

    public void connect(OnRtcpReadListener listener) {
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.w(TAG, "启动RTCP");
                    socket = new Socket();
                    InetSocketAddress socketAddress = new InetSocketAddress(Constant.serverip, Constant.PORT_RTCP);
                    // Gives up after 20 s to connect; reads then time out after 60 s, which
                    // RtcpReadThread reports through readDataFail before it keeps reading.
                    socket.connect(socketAddress, 20000);
                    socket.setSoTimeout(60000);
                    inputStream = new BufferedInputStream(socket.getInputStream());
                    outputStream = new BufferedOutputStream(socket.getOutputStream());
                    byte[] ssrc = b.intToBytes(Integer.parseInt(Constant.ssrc), 4);
                    // The ssrc goes straight to the socket stream, ahead of any buffered status
                    // packet, and is flushed before the reader starts.
                    socket.getOutputStream().write(ssrc);
                    socket.getOutputStream().flush();
                    readThread = new RtcpReadThread(inputStream, listener);
                    readThread.start();
                    sendStatus();
                } catch (Exception e) {
                    // Failures, including a non-numeric ssrc, are logged and reported through
                    // readDataFail.
                    LogUtils.w(TAG, "启动RTCP失败：" + e.toString());
                    listener.readDataFail();
                }
            }
        });
    }

    public void disconnect() {
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (readThread != null) {
                        // Stops the reader before closing the streams so its loop sees running
                        // false.
                        readThread.shutdown();
                        readThread = null;
                    }
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                    // A socket that never connected is left as is.
                    if (socket != null && socket.isConnected()) {
                        socket.close();
                        socket = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

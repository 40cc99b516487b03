/*
 * Owns one TCP socket and the two threads that use it. connect opens the socket, wraps its
 * streams, starts a TcpWriteThread fed from the SendQueue and a TcpReadThread, then reports
 * through the TcpConnectListener. Both the queue and the listener must be set before connect. The
 * read thread calls back into connectSuccess and socketDisconnect. socketDisconnect runs close and
 * then tells the listener. close stops both threads, closes the streams and the socket, and resets
 * the state to INIT.
 */
package com.talrarex.client.sender;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.sender.listener.OnTcpReadListener;
import com.talrarex.client.sender.listener.OnTcpWriteListener;
import com.talrarex.client.sender.listener.TcpConnectListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TcpConnection implements OnTcpReadListener, OnTcpWriteListener {
    private Socket socket;
    private TcpWriteThread writeThread;
    private TcpReadThread readThread;
    private BufferedOutputStream outputStream;
    private BufferedInputStream inputStream;
    private TcpConnectListener connectListener;
    private SendQueue sendQueue;

    public enum State {
        INIT, CONNECTING, LIVING;
    }

    private State mState = State.INIT;
    /**
     * Write timing counters: writeCount counts writes in the current window of ten, and
     * slowWriteCount counts those that took over 100 ms.
     */
    private int writeCount = 0;
    private int slowWriteCount = 0;
    private int congestionCount = 0;
    public TcpConnection() {
    }

    public void connect(String ip, int port) {
        socket = new Socket();

        SocketAddress socketAddress = new InetSocketAddress(ip, port);
        try {
            // Gives up connecting after 20 s. The 60 s read timeout makes a read that blocks
            // longer throw SocketTimeoutException, which TcpReadThread treats as a disconnect.
            socket.connect(socketAddress, 20 * 1000);
            socket.setSoTimeout(60 * 1000);
        } catch (IOException e) {
            e.printStackTrace();
            if (connectListener != null) {
                connectListener.onSocketConnectFail();
                return;
            }
        }
        if (connectListener == null || socket == null || !socket.isConnected()) {
            LogUtils.d("TcpConnection", "listener = " + (connectListener == null),
                    "socket = " + (socket == null), "isConnected =" + !socket.isConnected());
            connectListener.onSocketConnectFail();
            return;
        }
        try {
            inputStream = new BufferedInputStream(socket.getInputStream());
            outputStream = new BufferedOutputStream(socket.getOutputStream());
            // The write thread receives sendQueue as it stands now, so setSendQueue must come
            // before connect.
            writeThread = new TcpWriteThread(outputStream, sendQueue, this, socket);
            readThread = new TcpReadThread(inputStream, this);
            writeThread.start();
            readThread.start();
            // LIVING is set only after both threads have started, and before the listener hears of
            // success.
            mState = State.LIVING;
            connectListener.onTcpConnectSuccess();
        } catch (IOException e) {
            e.printStackTrace();
            connectListener.onTcpConnectFail();
        }
    }

    /**
     * The timing covers both write and flush. When outputStream is null nothing is sent, but the
     * call still counts toward the window of ten.
     */
    public void write(byte[] data, int size) {
        long begin = System.currentTimeMillis();
        try {
            if (outputStream != null) {
                outputStream.write(androidx.constraintlayout.motion.widget.b.firstBytes(data, size));
                outputStream.flush();
            }
            long end = System.currentTimeMillis();
            long time = end - begin;
            writeCount++;
            if (time > 100) {
                slowWriteCount++;
            }
            // Closes a window of ten writes. A window with fewer than 3 slow writes advances
            // congestionCount, which cycles 1, 2, 3 and goes back to 0 on the fourth such window.
            if (writeCount >= 10) {
                if (slowWriteCount < 3) {
                    if (++congestionCount > 3) {
                        congestionCount = 0;
                    }
                }
                writeCount = 0;
                slowWriteCount = 0;
            }
        } catch (IOException e) {
            // write failures are ignored
        }
    }

    public void setConnectListener(TcpConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    @Override
    public void connectSuccess() {
        LogUtils.e("TcpConnection", "connect success");
    }

    public void setSendQueue(SendQueue sendQueue) {
        this.sendQueue = sendQueue;
    }

    /**
     * Closes the threads before the streams. An IOException from one stream close skips the rest
     * of the try block, but the socket is still closed below.
     */
    public void close() {
        try {
            if (writeThread != null) {
                writeThread.close();
            }
            if (readThread != null) {
               readThread.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only a connected socket is closed and set to null.
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
                socket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Resets the window counters so the next connection starts a fresh window.
        mState = State.INIT;
        writeCount = 0;
        slowWriteCount = 0;
    }

    @Override
    public void socketDisconnect() {
        LogUtils.e("TcpConnection", "socketDisconnect");
        close();
        connectListener.onSocketDisconnect();
    }
}

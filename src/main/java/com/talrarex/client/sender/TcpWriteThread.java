/*
 * Runs the media link's writer: once started it sends the ssrc, then loops taking frames from the
 * shared SendQueue and writing each with its header. close() stops it without a report, while a
 * failure on a still-running thread reports socketDisconnect to the listener.
 */
package com.talrarex.client.sender;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.entity.Frame;
import com.talrarex.client.sender.listener.OnTcpWriteListener;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Sends the 4-byte ssrc, then every queued frame as a 16-byte header (byte 1 type, bytes 12..15
 * big-endian length) and its payload, until closed or the socket fails.
 */
public class TcpWriteThread extends Thread {
    private final BufferedOutputStream outputStream;
    private final SendQueue sendQueue;
    private final OnTcpWriteListener listener;
    private final Socket socket;
    private volatile boolean running = true;

    public TcpWriteThread(BufferedOutputStream outputStream, SendQueue sendQueue, OnTcpWriteListener listener, Socket socket) {
        super("TcpWriteThread");
        this.outputStream = outputStream;
        this.sendQueue = sendQueue;
        this.listener = listener;
        this.socket = socket;
    }

    /**
     * running is cleared before the interrupt so the catch block sees a deliberate stop and stays
     * silent.
     */
    public void close() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        try {
            // An empty ssrc makes parseInt throw NumberFormatException, which ends the thread
            // through the catch below.
            outputStream.write(androidx.constraintlayout.motion.widget.b.intToBytes(Integer.parseInt(Constant.ssrc), 4));
            outputStream.flush();
            while (running) {
                Frame frame = sendQueue.takeFrame();
                // A null frame just loops back, so running is checked again.
                if (frame == null) {
                    continue;
                }
                // Example: a 1000-byte key frame writes 16 header bytes with byte 1 set to 2, then
                // the 1000 payload bytes, 1016 bytes in all.
                byte[] header = new byte[16];
                header[1] = (byte) frame.frameType;
                System.arraycopy(androidx.constraintlayout.motion.widget.b.intToBytes(frame.data.length, 4), 0, header, 12, 4);
                outputStream.write(header);
                outputStream.write(frame.data);
                outputStream.flush();
            }
        } catch (IOException | NumberFormatException e) {
            LogUtils.e("TcpWriteThread", "write failed " + e + ", socket closed " + socket.isClosed());
            if (running) {
                listener.socketDisconnect();
            }
        }
    }
}

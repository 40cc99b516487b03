/*
 * Thread that reads a framed stream from an already connected socket. Each message is a 16-byte
 * header, whose bytes 12 to 15 give the payload length in big-endian order, followed by that many
 * payload bytes. Payloads whose header byte 1 equals 2 are handed to the decoder looked up by a
 * fixed key. The listener is told of the connection when run starts, of the first decoded frame
 * once, and of any exception that ends the loop. shutdown ends the loop by closing the socket.
 */
package com.talrarex.client.reverse.server;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.reverse.listener.OnAcceptTcpStateChangeListener;

import media.cast.video.decode.core.DecoderManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class AcceptH264MsgThread extends Thread {
    private final String TAG = AcceptH264MsgThread.class.getSimpleName();
    private Socket mSocket;
    private InputStream inputStream;
    private boolean startFlag = true;
    private OnAcceptTcpStateChangeListener mStateChangeListener;
    /**
     * Cleared after the first decoded frame, so onReceiveFrame fires once per thread.
     */
    private boolean isFirst = true;
    private static final int READ_BUFFER_SIZE = 8192;


    public AcceptH264MsgThread(Socket socket, OnAcceptTcpStateChangeListener connectListener) throws IOException {
        mSocket = socket;
        inputStream = socket.getInputStream();
        mStateChangeListener = connectListener;
    }

    /**
     * 将byte数组转化为int
     *
     * @param bytes 字节数组
     * @param off   位置
     * @param len   读取的字节数
     * @return int值
     */
    public static int bytes2Int(byte[] bytes, int off, int len) {
        // Big-endian: len is decremented before each shift, so with len 4 the first byte moves 24
        // bits; e.g. {0,0,1,2} gives 1<<8 + 2 = 258.
        int end = off + len;
        int ret = 0;
        for (; off < end; ++off) {
            ret += (bytes[off] & 255) << --len * 8;
        }
        return ret;
    }

    /**
     * Little-endian counterpart: {2,1,0,0} also gives 258.
     */
    public static int bytesToInt(byte[] bytes) {
        return bytes[0] & 255
                | (bytes[1] & 255) << 8
                | (bytes[2] & 255) << 16
                | (bytes[3] & 255) << 24;
    }


    private byte[] readByte(InputStream is, int readLength) throws IOException {
        if (readLength < 0) {
            throw new IOException(TAG + "   :invalid frame length " + readLength);
        }
        // The buffer is capped at 8192 bytes, so a large length is read in chunks; a length of 0
        // skips the loop and returns an empty array.
        byte[] buff = new byte[Math.min(readLength, READ_BUFFER_SIZE)];
        int size = -1;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(readLength, READ_BUFFER_SIZE));
        int total = 0;
        while (total < readLength) {
            // Never asks for more than the bytes still missing, so the next header is not pulled
            // into this payload.
            size = is.read(buff, 0, Math.min(buff.length, readLength - total));
            if (size == -1) {
                bos.close();
                throw new IOException(TAG + "   :tcp have disconnect...");
            }
            total = total + size;
            bos.write(buff, 0, size);
        }
        byte[] returns = bos.toByteArray();
        bos.close();
        return returns;
    }

    @Override
    public void run() {
        super.run();
        try {
            if (null != mStateChangeListener) {
                mStateChangeListener.acceptTcpConnect();
            }
            byte[] header;
            while (startFlag) {
                header = readByte(inputStream, 16);

                //截取12-15位视频大小
                byte[] lengthBytes = new byte[4];
                System.arraycopy(header, 12, lengthBytes, 0, 4);
                int length = bytes2Int(lengthBytes, 0, 4);


                // Read for every message type, so the stream stays aligned on the next header even
                // when the payload is not used.
                byte[] h264data = readByte(inputStream, length);
                //2的时候是视频报文
                if (header[1] == 2) {
                    // Frames that arrive while no decoder is registered are dropped.
                    if (DecoderManager.getInstance().getDecoder("AirGo") != null) {
                        DecoderManager.getInstance().getDecoder("AirGo").decodeFrame(h264data, false);
                        if (mStateChangeListener != null && isFirst) {
                            isFirst = false;
                            mStateChangeListener.onReceiveFrame();
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogUtils.i(TAG, "read and write buff exception = " + e);
            // A read timeout, end of stream or the socket closed by shutdown all land here and end
            // the thread.
            if (null != mStateChangeListener) {
                mStateChangeListener.acceptTcpDisConnect(e);
            }
        } finally {
            startFlag = false;
        }
    }

    public void shutdown() {
        try {
            // Closing the socket is what unblocks a read waiting in run; the interrupt alone does
            // not stop a blocking socket read.
            startFlag = false;
            this.interrupt();
            if (mSocket != null) {
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Builds outgoing control packets and sends them over the control socket. Each public send method
 * only encodes a byte array and queues it in a TouchQueue, so it returns at once. run is the
 * single thread that takes packets from the queue and writes them to the socket output stream.
 * Touch, function-key, app-list and volume packets are 8 bytes led by a type byte. Text and
 * app-name packets add a length byte and the string bytes. setPaused closes the socket and clears
 * the field that keeps run looping.
 */
package com.talrarex.client.reverse.server;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.event.TouchPacket;
import com.talrarex.client.reverse.utils.MathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TouchRunnable implements Runnable {
    private Socket socket;
    private TouchQueue touchQueue;
    public static final String TAG = TouchRunnable.class.getSimpleName();

    public TouchRunnable(Socket socket) {
        try {
            this.socket = socket;
            touchQueue = new TouchQueue();
            touchQueue.stop();
            inputStream = socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtils.w(TAG, "TouchRunnable init", Thread.currentThread().getName());
    }

    /**
     * Writes the low len bytes of value in big-endian order and drops higher bits: 300 with len 2
     * gives {0x01, 0x2C}, with len 1 just {0x2C}.
     */
    public static byte[] int2Bytes(int value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[len - i - 1] = (byte) ((value >> 8 * i) & 0xff);
        }
        return bytes;
    }

    /**
     * Layout: function, pointer count 1, pointer id, action code, then x and y as two bytes each.
     * For an action other than down, up or move no action byte is written, so x and y move up one
     * slot and the last byte stays 0.
     */
    private byte[] getSingleTouchByte(int function, int position, MotionEvent event, int action, int screenWidth, int screenHeight) {

        byte[] bytes = new byte[8];
        int index = 0;
        {
            byte[] encoded = int2Bytes(function, 1);
            bytes[index++] = encoded[0];
        }
        {
            byte[] encoded = int2Bytes(1, 1);//cursorCount:1
            bytes[index++] = encoded[0];
        }
        {
            byte[] encoded = int2Bytes(position, 1);//cusorId
            bytes[index++] = encoded[0];
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN://0
                bytes[index++] = 0;//表示按下
                break;
            case MotionEvent.ACTION_UP://1
                bytes[index++] = 1;//表示抬起
                break;
            case MotionEvent.ACTION_MOVE://2
                bytes[index++] = 2;//表示移来移去
                break;
            default:
                //其他动作不写入动作字节
                break;
        }
        float[] dstPoint = new float[2];
        {
            // Clamps x into 0..screenWidth, e.g. -5 becomes 0 and 2000 on a 1920 width becomes
            // 1920; y is clamped the same way below.
            if (event.getX() >= screenWidth) {//x,用单点手指点位为准
                dstPoint[0] = (float) screenWidth;
            } else if (event.getX() <= 0) {
                dstPoint[0] = 0;
            } else {
                dstPoint[0] = event.getX();
            }
        }

        {
            if (event.getY() >= screenHeight) {//y,用单点手指点位为准
                dstPoint[1] = screenHeight;
            } else if (event.getY() <= 0) {
                dstPoint[1] = 0;
            } else {
                dstPoint[1] = event.getY();
            }
        }

        float[] point = MathUtils.getAbsolute(dstPoint, screenWidth, screenHeight);
        {
            // The mapped value is truncated to int and only its low 16 bits are sent, so 70000
            // would go out as 4464.
            byte[] encoded = int2Bytes((int) point[0], 2);//x
            bytes[index++] = encoded[0];
            bytes[index++] = encoded[1];
        }

        {
            byte[] encoded = int2Bytes((int) point[1], 2);//y
            bytes[index++] = encoded[0];
            bytes[index++] = encoded[1];
        }
        LogUtils.w(TAG, "getSingleTouchByte: ", bytes);

        return bytes;
    }

    /**
     * Multi-pointer form: a function byte and the pointer count, then for each pointer its id, an
     * action byte and two-byte x and y. The pointer whose id equals position gets 0 for down or 1
     * for up; every other pointer is marked 2.
     */
    private byte[] getTouchByte(int function, int position, MotionEvent event, int action, int screenWidth, int screenHeight) {

        // e.g. two pointers need 2 + 2 * 6 = 14 bytes.
        byte[] bytes = new byte[6 * event.getPointerCount() + 2];//每个触摸点6个字节
        int index = 0;
        {//触摸类型
            byte[] arr = int2Bytes(function, 1); //触摸类型始终放第一位
            bytes[index++] = arr[0];
        }

        {
            byte[] arr = int2Bytes(event.getPointerCount(), 1);//触摸数量
            bytes[index++] = arr[0];
        }

        for (int i = 0; i < event.getPointerCount(); i++) {
            int pointerId = event.getPointerId(i);
            {
                byte[] arr = int2Bytes(pointerId, 1);//触摸ID
                bytes[index++] = arr[0];
            }
            {//移动
                if (pointerId == position) {
                    switch (action) {
                        case MotionEvent.ACTION_DOWN://按下
                            bytes[index++] = 0;//0表示按下
                            break;
                        case MotionEvent.ACTION_UP://抬起
                            bytes[index++] = 1;//1表示抬起
                            break;
                    }
                } else {
                    bytes[index++] = 2;//2表示移动
                }
            }

            { //坐标
                float[] point = new float[]{//每个点的xy坐标
                        event.getX(i),
                        event.getY(i)
                };
                // Unlike getSingleTouchByte, coordinates here are not clamped to the screen before
                // mapping.
                point = MathUtils.getAbsolute(point, screenWidth, screenHeight);//返回经过换算的xy坐标

                {//X坐标
                    int x = (int) point[0];
                    byte[] arr = int2Bytes(x, 2);//2个字节
                    bytes[index++] = arr[0];//取x坐标前8位放入
                    bytes[index++] = arr[1];//取x坐标后8位放入

                }

                { //y坐标
                    int y = (int) point[1];
                    byte[] arr = int2Bytes(y, 2);//2个字节
                    bytes[index++] = arr[0];//取y坐标前8位放入
                    bytes[index++] = arr[1];//取y坐标后8位放入
                }
            }
        }
        LogUtils.w(TAG, "every_datas", bytes);
        return bytes;
    }

    /**
     * Uses the single-pointer layout; the packet is written later by run.
     */
    public void sendTouchAction(int function, int position, MotionEvent event, int action, int screenWidth, int screenHeight) {
        touchQueue.putByte(getSingleTouchByte(function, position, event, action, screenWidth, screenHeight));
    }

    public void sendMouseAction(TouchPacket packet) {
        touchQueue.putByte(packet.toBytes());
    }

    /**
     * 发送功能键消息
     *
     * @param type
     * @param keyCode
     */
    public void sendFunction(int type, int keyCode) {
        // Packet: type byte, low byte of keyCode, then six zero bytes.
        byte[] packet = new byte[8];
        int index = 0;
        packet[index++] = int2Bytes(type, 1)[0];
        packet[index++] = int2Bytes(keyCode, 1)[0];
        packet[index++] = int2Bytes(0, 1)[0];
        packet[index++] = int2Bytes(0, 1)[0];
        packet[index++] = int2Bytes(0, 1)[0];
        packet[index++] = int2Bytes(0, 1)[0];
        packet[index++] = int2Bytes(0, 1)[0];
        packet[index++] = int2Bytes(0, 1)[0];
        touchQueue.putByte(packet);
    }


    //获取控制端应用列表请求
    public void getAppList() {
        // Type 0x04 followed by seven zero bytes; TouchReadRunnable parses incoming messages of
        // type 4 as a length-prefixed string.
        byte[] packet = new byte[8];
        int index = 0;
        packet[index++] = 0x04;
        touchQueue.putByte(packet);
    }

    public void getRemoteVolume() {
        byte[] packet = new byte[8];
        int index = 0;
        // Type 0x06; TouchReadRunnable handles incoming type 6 as current and maximum volume.
        packet[index++] = 0x06;
        touchQueue.putByte(packet);
    }

    public void setRemoteVolume(int volume) {
        byte[] packet = new byte[8];
        int index = 0;
        packet[index++] = 0x07;
        // Only the low 8 bits of volume are kept, so 300 would be sent as 44.
        packet[index++] = (byte) volume;
        touchQueue.putByte(packet);
    }

    public void openRemoteApp(String pkgName) {
        // Encoded in the platform default charset; the length byte keeps only the low 8 bits, so a
        // 300-byte name is announced as 44 while all 300 bytes follow.
        byte[] nameBytes = pkgName.getBytes();
        byte[] packet = new byte[2 + nameBytes.length];
        int index = 0;
        packet[index++] = 0x05;
        packet[index++] = (byte) nameBytes.length;
        System.arraycopy(nameBytes, 0, packet, index, nameBytes.length);
        touchQueue.putByte(packet);
    }

    InputStream inputStream = null;

    public void sendText(String text) {
        byte[] textBytes = text.getBytes();
        int dataLength = textBytes.length;
        // An 8-byte header (0x08, length byte, six zeros) and then the text, e.g. "hi" yields 10
        // bytes with the text at offsets 8 and 9.
        byte[] data = new byte[dataLength + 8];
        int index = 0;

        data[index++] = 0x08;

        data[index++] = (byte) dataLength;//填充文本消息的数据长度
        System.arraycopy(textBytes, 0, data, 8, textBytes.length);

        touchQueue.putByte(data);
    }


    @Override
    public void run() {
        LogUtils.w(TAG, "TouchRunnable start", Thread.currentThread().getName());
        byte[] packet;
        // takeByte blocks while the queue is empty; a null result means the wait was interrupted,
        // and the loop pauses 1 ms before trying again.
        while (socket != null) {
            packet = touchQueue.takeByte();
            if (packet == null) {
                SystemClock.sleep(1);
            } else {
                try {
                    if (socket != null) {
                        OutputStream out = socket.getOutputStream();
                        out.write(packet);
                    }
                } catch (IOException e) {
                    // A failed write is printed and that packet is lost; the loop keeps going.
                    e.printStackTrace();
                }

            }
        }
    }

    //关闭socket，释放线程体
    public void setPaused() {
        // The socket is the one TouchServer also gives to TouchReadRunnable, so closing it here
        // also makes reads on that link fail.
        Thread thread = new Thread() {
            public void run() {
                super.run();
                try {
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                    LogUtils.w(TAG, ">>>>>>>>>> TouchRunnable exit <<<<<<<<<", Thread.currentThread().getName());
                } catch (IOException e) {
                    LogUtils.e(TAG, ">>>>>>>>>> TouchRunnable exit 出错<<<<<<<<<", e.getMessage());
                }
            }
        };
        thread.start();
    }
}

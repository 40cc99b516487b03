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
            dis = socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtils.w(TAG, "TouchRunnable init", Thread.currentThread().getName());
    }

    public static byte[] int2Bytes(int value, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[len - i - 1] = (byte) ((value >> 8 * i) & 0xff);
        }
        return b;
    }

    private byte[] getSingleTouchByte(int function, int position, MotionEvent event, int action, int screenWidth, int screenHeight) {

        byte[] bytes = new byte[8];
        int index = 0;
        {
            byte[] bytes1 = int2Bytes(function, 1);
            bytes[index++] = bytes1[0];
        }
        {
            byte[] bytes1 = int2Bytes(1, 1);//cursorCount:1
            bytes[index++] = bytes1[0];
        }
        {
            byte[] bytes1 = int2Bytes(position, 1);//cusorId
            bytes[index++] = bytes1[0];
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
            byte[] bytes1 = int2Bytes((int) point[0], 2);//x
            bytes[index++] = bytes1[0];
            bytes[index++] = bytes1[1];
        }

        {
            byte[] bytes1 = int2Bytes((int) point[1], 2);//y
            bytes[index++] = bytes1[0];
            bytes[index++] = bytes1[1];
        }
        LogUtils.w(TAG, "getSingleTouchByte: ", bytes);

        return bytes;
    }

    private byte[] getTouchByte(int function, int position, MotionEvent event, int action, int screenWidth, int screenHeight) {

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
            int oid = event.getPointerId(i);
            {
                byte[] arr = int2Bytes(oid, 1);//触摸ID
                bytes[index++] = arr[0];
            }
            {//移动
                if (oid == position) {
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

    public void sendTouchAction(int function, int position, MotionEvent event, int action, int screenWidth, int screenHeight) {
        touchQueue.putByte(getSingleTouchByte(function, position, event, action, screenWidth, screenHeight));
    }

    public void sendMouseAction(TouchPacket touchByte) {
        touchQueue.putByte(touchByte.toBytes());
    }

    /**
     * 发送功能键消息
     *
     * @param image
     * @param state
     */
    public void sendFunction(int image, int state) {
        byte[] b = new byte[8];
        int index = 0;
        b[index++] = int2Bytes(image, 1)[0];
        b[index++] = int2Bytes(state, 1)[0];
        b[index++] = int2Bytes(0, 1)[0];
        b[index++] = int2Bytes(0, 1)[0];
        b[index++] = int2Bytes(0, 1)[0];
        b[index++] = int2Bytes(0, 1)[0];
        b[index++] = int2Bytes(0, 1)[0];
        b[index++] = int2Bytes(0, 1)[0];
        touchQueue.putByte(b);
    }


    //获取控制端应用列表请求
    public void getAppList() {
        byte[] b = new byte[8];
        int index = 0;
        b[index++] = 0x04;
        touchQueue.putByte(b);
    }

    public void getRemoteVolume() {
        byte[] b = new byte[8];
        int index = 0;
        b[index++] = 0x06;
        touchQueue.putByte(b);
    }

    public void setRemoteVolume(int volume) {
        byte[] b = new byte[8];
        int index = 0;
        b[index++] = 0x07;
        b[index++] = (byte) volume;
        touchQueue.putByte(b);
    }

    public void openRemoteApp(String pkgName) {
        byte[] datas = pkgName.getBytes();
        byte[] b = new byte[2 + datas.length];
        int index = 0;
        b[index++] = 0x05;
        b[index++] = (byte) datas.length;
        System.arraycopy(datas, 0, b, index, datas.length);
        touchQueue.putByte(b);
    }

    InputStream dis = null;

    public void sendText(String text) {
        byte[] texts = text.getBytes();
        int dataLength = texts.length;
        byte[] data = new byte[dataLength + 8];
        int index = 0;

        data[index++] = 0x08;

        data[index++] = (byte) dataLength;//填充文本消息的数据长度
        System.arraycopy(texts, 0, data, 8, texts.length);

        touchQueue.putByte(data);
    }


    @Override
    public void run() {
        LogUtils.w(TAG, "TouchRunnable start", Thread.currentThread().getName());
        byte[] aa;
        while (socket != null) {
            aa = touchQueue.takeByte();
            if (aa == null) {
                SystemClock.sleep(1);
            } else {
                try {
                    if (socket != null) {
                        OutputStream dos = socket.getOutputStream();
                        dos.write(aa);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    //关闭socket，释放线程体
    public void setPaused() {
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

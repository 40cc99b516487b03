/*
 * Reads messages sent back on the control socket and turns them into EventBus posts. Each message
 * starts with a type byte. Type 0 carries touch points; the first is mapped to local coordinates
 * and posted as an Event when Constant.CAST_REVERSE_CONTROL is set. Type 4 carries a 3-byte length
 * and a string, and type 6 carries current and maximum volume. run repeats readData while the
 * receive flag is set, and setPaused closes the socket to stop it.
 */
package com.talrarex.client.reverse.server;

import androidx.constraintlayout.motion.widget.b;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.XbhApplication;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.entity.Event;
import com.talrarex.client.event.VolumeEvent;
import com.talrarex.client.reverse.utils.MathUtils;
import com.talrarex.client.utils.ByteUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.simple.eventbus.EventBus;

/**
 * 控制端通过得到被控端展示android的数据，重现操作
 */
public class TouchReadRunnable implements Runnable {
    private Socket socket;
    /**
     * Starts false, so setReceiveIsRun(true) must be called before the runnable is started, or run
     * returns at once.
     */
    private boolean mReceiveIsRun = false;
    public static final String TAG = TouchReadRunnable.class.getSimpleName();
    InputStream is;
    private int screenHeight;
    private int screenWidth;

    public TouchReadRunnable(Socket socket) {

        try {
            this.socket = socket;
            is = socket.getInputStream();
            // Both values are taken once here and passed with every incoming coordinate to
            // MathUtils.inverseMatrixPoint.
            screenHeight = b.getScreenHeight(XbhApplication.getInstance());
            screenWidth = b.getScreenWidth(XbhApplication.getInstance());
        } catch (IOException e) {
            // A failure to get the stream makes the constructor throw unchecked, so no runnable is
            // built.
            throw new RuntimeException(e);
        }
        LogUtils.w(TAG, "TouchRunnable init", Thread.currentThread().getName());
    }

    //将字符串写入到文本文件中
    public static void stringToFile(String filePath, String strings) {
        // Creates the file if missing, then replaces its whole content with the string, since
        // FileWriter opens without append; errors are only printed.
        try {
            File fileText = new File(filePath);
            if (!fileText.exists()) {
                fileText.createNewFile();
            }
            FileWriter fileWriter = null;
            fileWriter = new FileWriter(filePath);
            fileWriter.flush();
            fileWriter.write(strings);
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isReceiveIsRun() {
        return mReceiveIsRun;
    }

    public void setReceiveIsRun(boolean receiveIsRun) {
        mReceiveIsRun = receiveIsRun;
    }

    public void readData() {
        if (socket != null && is != null) {
            try {
                //第一字节是消息类型
                byte[] type = new byte[1];
                // End of stream clears the flag, which ends the loop in run.
                if (is.read(type, 0, type.length) == -1) {
                    mReceiveIsRun = false;
                } else {

                    //触摸消息，每个触摸点长度6
                    if (type[0] == 0) {
                        int points = is.read();
                        if (points == -1) {
                            throw new java.io.EOFException();
                        }
                        // The array keeps two unused leading slots so per-point offsets match the
                        // wire layout: with one point, count is 8 and bytes 2 to 7 hold id,
                        // action, x and y.
                        int count = points * 6 + 2;
                        byte[] data = new byte[count];
                        readFully(data, 2, data.length - 2);

                        // Only the first point is used; any further points are still read so that
                        // the next type byte lines up.
                        byte action = data[3];//动作事件
                        int x = ByteUtils.bytesToInt(data, 4, 2);//x坐标
                        int y = ByteUtils.bytesToInt(data, 6, 2);//y坐标
                        float[] point = MathUtils.inverseMatrixPoint(new float[]{x, y}, screenWidth, screenHeight);
                        if (Constant.CAST_REVERSE_CONTROL) {
                            Event dataEvent = new Event(action, (int) point[0], (int) point[1]);
                            EventBus.getDefault().post(dataEvent, "handleEvent");
                        }
                    }
                    //若第一个字节是4，读取第2-4字节，是获取内容大小，然后根据内容大小，再读取多少个字节
                    else if (type[0] == 4) {
                        //返回的内容大小,读取3个字节。
                        int count = 3;
                        //byte是1个字节
                        byte[] data = new byte[count];
                        readFully(data, 0, data.length);

                        int contentLength = ByteUtils.bytesToInt(data, 0, 3);
                        //读取内容
                        //byte是1个字节
                        byte[] content = new byte[contentLength];
                        readFully(content, 0, contentLength);
                        //一次性读取
                        //内容
                        String dataStr = new String(content);
                        EventBus.getDefault().post(dataStr, "RemoteControllerMsg");
                    }
                    //音量处理
                    else if (type[0] == 6) {
                        int volumeSize = 2;//全部内容数量
                        byte[] volumeBytes = new byte[volumeSize];
                        // Byte 0 is the current volume and byte 1 the maximum; they are passed to
                        // VolumeEvent with the maximum first.
                        readFully(volumeBytes, 0, volumeBytes.length);

                        byte volume = volumeBytes[0];//当前音量
                        byte maxVolume = volumeBytes[1];//最大音量

                        EventBus.getDefault().post(new VolumeEvent(null, maxVolume, volume), "VolumeEventMsg");
                    }
                }

            } catch (java.net.SocketTimeoutException e) {
                // idle link: keep reading
            } catch (IOException e) {
                // Any other read error, including EOFException from readFully, stops the run loop.
                mReceiveIsRun = false;
                e.printStackTrace();
                LogUtils.w("appinfodataJson1", "touchserver 读取出现异常", "msgdata===" + e.getMessage());
            }
        }
    }


    /**
     * A single read may return fewer bytes than asked, so it loops until len bytes are in place; a
     * closed stream throws EOFException instead of leaving a short buffer.
     */
    private void readFully(byte[] buffer, int off, int len) throws IOException {
        while (len > 0) {
            int n = is.read(buffer, off, len);
            if (n == -1) {
                throw new java.io.EOFException();
            }
            off += n;
            len -= n;
        }
    }

    @Override
    public void run() {
        LogUtils.w(TAG, "TouchRunnable start", Thread.currentThread().getName());
        // Also stops once setPaused has nulled the socket; exceptions inside one pass are printed
        // and the loop continues.
        while (mReceiveIsRun && socket != null) {
            try {
                readData();
                //线程睡眠一会儿
                Thread.sleep(1);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //关闭socket，释放线程体
    public void setPaused() {
        // Closing from a new thread makes a read blocked in readData fail, and clearing the flag
        // ends run.
        Thread thread = new Thread() {
            public void run() {
                super.run();
                try {
                    if (socket != null) {
                        socket.close();
                        socket = null;
                        mReceiveIsRun = false;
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

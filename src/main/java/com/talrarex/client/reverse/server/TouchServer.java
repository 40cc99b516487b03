/*
 * Manages the control connection. startServer connects on a new thread to the configured server
 * and control port, waits a second and sends the configured ssrc as four bytes. It then starts a
 * TouchRunnable to write packets and, when isAccept is already true, a TouchReadRunnable to read
 * replies on the same socket. The public input methods forward to touchRunnable and do nothing
 * until it exists. stopServer clears isAccept, stops both runnables and shuts the socket down from
 * a background thread.
 */
package com.talrarex.client.reverse.server;

import android.view.MotionEvent;

import androidx.constraintlayout.motion.widget.b;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.event.TouchPacket;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 控制端:负责将触摸操作发送到被控端
 */
public class TouchServer {
    public static final String TAG = "TouchServer";
    private int port = 38766;
    private Socket socket;
    private TouchReadRunnable mTouchReadRunnable;
    /**
     * Must be set through setAccept before the start thread checks it, or no reader is started for
     * this connection.
     */
    private boolean isAccept = false;

    public void clickFunction(int keyCode) {
        if (touchRunnable != null) {
            // Passed as the first byte of the 8-byte packet.
            touchRunnable.sendFunction(3, keyCode);//3: 功能键消息
        }
    }

    //获取应用
    public void getAppList() {
        if (touchRunnable != null) {
            touchRunnable.getAppList();
        }
    }

    //获取音量
    public void getRemoteVolume() {
        if (touchRunnable != null) {
            touchRunnable.getRemoteVolume();
        }
    }

    public boolean isAccept() {
        return isAccept;
    }

    TouchRunnable touchRunnable;

    public void touchDown(MotionEvent motionEvent, int screenWidth, int screenHeight) {
        if (touchRunnable != null) {
            // Id of the pointer that caused the event; for ACTION_MOVE Android reports action
            // index 0, so the first pointer's id is sent.
            int position = motionEvent.getPointerId(motionEvent.getActionIndex());
            touchRunnable.sendTouchAction(0, position, motionEvent, MotionEvent.ACTION_DOWN, screenWidth, screenHeight);
        }
    }

    public void touchUp(MotionEvent motionEvent, int screenWidth, int screenHeight) {
        if (touchRunnable != null) {
            int position = motionEvent.getPointerId(motionEvent.getActionIndex());
            touchRunnable.sendTouchAction(0, position, motionEvent, MotionEvent.ACTION_UP, screenWidth, screenHeight);
        }

    }

    public void touchMove(MotionEvent motionEvent, int screenWidth, int screenHeight) {
        if (touchRunnable != null) {
            int position = motionEvent.getPointerId(motionEvent.getActionIndex());
            touchRunnable.sendTouchAction(0, position, motionEvent, MotionEvent.ACTION_MOVE, screenWidth, screenHeight);
        }
    }

    public void mouseMove(MotionEvent motionEvent, int action, int type, int screenWidth, int screenHeight) {
        if (touchRunnable != null) {
            int position = motionEvent.getPointerId(motionEvent.getActionIndex());
            // The leading 1 and type are handed to TouchPacket, whose byte form comes from
            // TouchPacket.toBytes.
            touchRunnable.sendMouseAction(new TouchPacket(1, type, position, motionEvent, action, screenWidth, screenHeight));
        }
    }

    //发送打开应用请求
    public void openRemoteApp(String pkgName) {
        if (touchRunnable != null) {
            touchRunnable.openRemoteApp(pkgName);
        }
    }

    //设置音量
    public void setRemoteVolume(int volume) {
        if (touchRunnable != null) {

            touchRunnable.setRemoteVolume(volume);
        }
    }

    public void sendText(String text) {
        if (touchRunnable != null) {
            touchRunnable.sendText(text);
        }
    }


    public void startServer() {
        Thread thread = new Thread() {
            public void run() {
                try {
                    LogUtils.w(TAG, "启动触摸服务");
                    socket = new Socket();
                    InetSocketAddress inetSocketAddress =
                            new InetSocketAddress(Constant.serverip, Constant.PORT_CONTROL);

                    socket.connect(inetSocketAddress, 20000);//这里加入连接超时

                    // This read timeout also governs TouchReadRunnable, which treats a timeout as
                    // idle and keeps reading.
                    socket.setSoTimeout(60000); //超时时间60s
                    byte[] ssrcBytes = b.intToBytes(Integer.parseInt(Constant.ssrc), 4); //发送4字节的ssrc
                    sleep(1000);
                    socket.getOutputStream().write(ssrcBytes);

                    // touchRunnable is assigned only after the ssrc is written, so input made
                    // before then is dropped by the null checks.
                    touchRunnable = new TouchRunnable(socket);
                    Thread streamThread = new Thread(touchRunnable);
                    streamThread.start();
                    // isAccept is read once here; calling setAccept(true) later does not start a
                    // reader for this connection.
                    if (isAccept) {
                        mTouchReadRunnable = new TouchReadRunnable(socket);
                        mTouchReadRunnable.setReceiveIsRun(true);
                        Thread inputStreamThread = new Thread(mTouchReadRunnable);
                        inputStreamThread.start();//启动获取输入流线程，获取被控制端状态
                    }
                } catch (Exception e) {
                    // Errors are only logged; this attempt does not replace touchRunnable.
                    LogUtils.w(TAG, "触摸服务启动失败：" + e);
                }
            }
        };
        thread.start();
    }

    public void stopServer() {
        // Clearing isAccept means the next startServer starts no reader unless setAccept(true) is
        // called again.
        isAccept = false;
        if (touchRunnable != null) {
            touchRunnable.setPaused();
        }
        if (mTouchReadRunnable != null) {
            mTouchReadRunnable.setPaused();
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Shutdown and close run off the calling thread; the runnables' setPaused threads
                // also close this same socket.
                if (socket != null && socket.isConnected()) {
                    try {
                        socket.shutdownInput();
                        socket.shutdownOutput();
                        socket.close();
                        socket = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    public void setAccept(boolean accept) {
        isAccept = accept;
    }
}

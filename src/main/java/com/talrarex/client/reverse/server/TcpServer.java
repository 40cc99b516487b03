/*
 * Opens the video connection on a pooled thread: it connects to the configured server and TCP port
 * and writes the configured ssrc as four bytes. It then hands the socket to an
 * AcceptH264MsgThread, which reads frames and reports to the stored listener. stopServer shuts
 * that reader down from a separate thread.
 */
package com.talrarex.client.reverse.server;

import android.util.Log;

import androidx.constraintlayout.motion.widget.b;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.reverse.listener.OnAcceptTcpStateChangeListener;
import com.talrarex.client.utils.AppExecutors;

import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpServer {
    private static String TAG = "TcpServer";
    private AcceptH264MsgThread acceptH264MsgThread;
    private OnAcceptTcpStateChangeListener mConnectListener;

    /**
     * Must be set before startServer, since the listener is captured when the reader thread is
     * built.
     */
    public void setOnTcpConnectListener(OnAcceptTcpStateChangeListener connectListener) {
        mConnectListener = connectListener;
    }

    public void startServer() {
        AppExecutors.getInstance().getExecutor().execute(() -> {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(Constant.serverip, Constant.PORT_TCP), 20000);//这里加入连接超时
                // A read that waits more than 60 s throws in AcceptH264MsgThread, which then
                // reports a disconnect.
                socket.setSoTimeout(60000); //超时时间60s
                byte[] ssrcBytes = b.intToBytes(Integer.parseInt(Constant.ssrc), 4); //发送4字节的ssrc
                socket.getOutputStream().write(ssrcBytes);
                socket.getOutputStream().flush();

                LogUtils.a(TAG, "ScreenRecord 发起一次请求");
                acceptH264MsgThread = new AcceptH264MsgThread(socket, mConnectListener);
                acceptH264MsgThread.start();
            } catch (Exception e) {
                LogUtils.e(TAG, "ScreenRecord 发起一次请求 失败" + e.getMessage());
                Log.e(TAG, e.toString() + "");
                try {
                    // On a failed connect or write only the socket is closed; the listener is not
                    // called.
                    socket.close();
                } catch (java.io.IOException ignored) {
                }
            }
        });
    }

    public void stopServer() {
        new Thread(() -> {
            try {
                if (acceptH264MsgThread != null) {
                    acceptH264MsgThread.shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

}

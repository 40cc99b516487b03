package com.talrarex.client.sender;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.entity.Frame;
import com.talrarex.client.sender.listener.OnSenderListener;
import com.talrarex.client.sender.listener.TcpConnectListener;
import com.talrarex.client.utils.AppExecutors;

/**
 * The media link to the receiver's PORT_TCP: frames are queued while sending is on and written by
 * TcpConnection's writer thread. Connection results reach the OnSenderListener on the main thread.
 */
public class ConnectionEvents implements SenderMarker, TcpConnectListener {
    public static final int STATE_INIT = 0, STATE_CONNECTING = 1, STATE_CONNECTED = 2;

    private final String ip;
    private final int port;
    OnSenderListener listener;
    private final SendQueue sendQueue = new SendQueue();
    private TcpConnection tcpConnection;
    private volatile boolean sending;
    private volatile int state = STATE_INIT;
    // Results reach the listener on the main thread through the poster.
    private final WeakHandlerPoster poster = new WeakHandlerPoster();
    private final ConnectNotifier connectNotifier = new ConnectNotifier(this);
    private final DisconnectNotifier disconnectNotifier = new DisconnectNotifier(this);
    private final Runnable publishFailNotifier = () -> {
        if (listener != null) {
            listener.onPublishFail();
        }
    };

    public ConnectionEvents(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public void setListener(OnSenderListener listener) {
        this.listener = listener;
    }

    public void connect() {
        if (listener != null) {
            listener.onConnecting();
        }
        state = STATE_CONNECTING;
        AppExecutors.getInstance().getExecutor().execute(() -> {
            tcpConnection = new TcpConnection();
            tcpConnection.setSendQueue(sendQueue);
            tcpConnection.setConnectListener(this);
            tcpConnection.connect(ip, port);
        });
    }

    public void close() {
        sending = false;
        state = STATE_INIT;
        listener = null;
        if (tcpConnection != null) {
            tcpConnection.close();
        }
        sendQueue.clear();
    }

    public void startSending() {
        sending = true;
    }

    public void stopSending() {
        sending = false;
        sendQueue.clear();
    }

    public int getState() {
        return state;
    }

    public void sendPacket(byte[] data, int type) {
        if (sending && data != null) {
            sendQueue.putFrame(new Frame(data, type));
        }
    }

    /** SPS and PPS (Annex-B) as one type-1 packet. */
    public void sendCodecConfig(byte[] sps, byte[] pps) {
        if (sps == null || pps == null) {
            return;
        }
        byte[] data = new byte[sps.length + pps.length];
        System.arraycopy(sps, 0, data, 0, sps.length);
        System.arraycopy(pps, 0, data, sps.length, pps.length);
        sendPacket(data, 1);
    }

    @Override
    public void onSocketConnectFail() {
        LogUtils.e("ConnectionEvents", "onSocketConnectFail");
        onPublishFail();
    }

    @Override
    public void onTcpConnectSuccess() {
        // A link that comes up after close() is closed again and not reported.
        if (state != STATE_CONNECTING) {
            tcpConnection.close();
            return;
        }
        state = STATE_CONNECTED;
        poster.post(connectNotifier);
    }

    @Override
    public void onTcpConnectFail() {
        LogUtils.e("ConnectionEvents", "onTcpConnectFail");
        onPublishFail();
    }

    @Override
    public void onSocketDisconnect() {
        // The reader and the writer both report a lost link, and close() makes them report too:
        // only the first report of a live link reaches the listener.
        if (state == STATE_INIT) {
            return;
        }
        state = STATE_INIT;
        poster.post(disconnectNotifier);
    }

    private void onPublishFail() {
        state = STATE_INIT;
        poster.post(publishFailNotifier);
    }
}

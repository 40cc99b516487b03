/*
 * Connection outcomes ConnectionEvents receives: connect failures, success, lost link.
 */
package com.talrarex.client.sender.listener;

public interface TcpConnectListener {
    void onSocketConnectFail();

    void onTcpConnectSuccess();

    void onTcpConnectFail();

    void onSocketDisconnect();
}

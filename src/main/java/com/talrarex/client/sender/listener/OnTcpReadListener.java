/*
 * Callbacks from the TCP reader: the link came up, or dropped.
 */
package com.talrarex.client.sender.listener;

public interface OnTcpReadListener {
    void connectSuccess();

    void socketDisconnect();
}

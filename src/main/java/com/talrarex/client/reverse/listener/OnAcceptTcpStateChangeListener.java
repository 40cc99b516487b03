/*
 * Callbacks for a TCP link opening, failing with a cause, and receiving a frame.
 */
package com.talrarex.client.reverse.listener;

public interface OnAcceptTcpStateChangeListener {
    void acceptTcpConnect();
    void acceptTcpDisConnect(Exception e);
    void onReceiveFrame();
}

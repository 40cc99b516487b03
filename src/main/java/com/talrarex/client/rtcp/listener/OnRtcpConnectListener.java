/*
 * Callback pair for a connection becoming established and for its socket being lost.
 */
package com.talrarex.client.rtcp.listener;

public interface OnRtcpConnectListener {
    void connected();

    void socketDisconnect();
}

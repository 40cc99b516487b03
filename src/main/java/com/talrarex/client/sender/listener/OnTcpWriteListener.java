/*
 * Lets the writer thread report a socket failure while running.
 */
package com.talrarex.client.sender.listener;

public interface OnTcpWriteListener {
    void socketDisconnect();
}

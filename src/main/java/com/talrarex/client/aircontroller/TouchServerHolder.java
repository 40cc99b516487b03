/*
 * Keeps one process-wide TouchServer reference that any code can set and read; both accessors
 * synchronize on the class.
 */
package com.talrarex.client.aircontroller;

import com.talrarex.client.reverse.server.TouchServer;

public class TouchServerHolder {
    private static TouchServer server;

    public static synchronized TouchServer getServer() {
        return server;
    }

    public static synchronized void setServer(TouchServer server) {
        TouchServerHolder.server = server;
    }
}

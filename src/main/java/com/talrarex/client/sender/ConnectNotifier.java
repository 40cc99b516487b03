/*
 * A Runnable that calls the owner's listener onConnected when run, and does nothing if no listener
 * is set then.
 */
package com.talrarex.client.sender;

class ConnectNotifier implements Runnable {
    final ConnectionEvents owner;

    ConnectNotifier(ConnectionEvents events) {
        this.owner = events;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onConnected();
        }
    }
}

/*
 * A Runnable that calls the owner's listener onDisConnected when run, and skips the call if no
 * listener is set then.
 */
package com.talrarex.client.sender;

class DisconnectNotifier implements Runnable {
    final ConnectionEvents owner;

    DisconnectNotifier(ConnectionEvents events) {
        this.owner = events;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onDisConnected();
        }
    }
}

package com.gardelia.usb.accessory;

import android.content.Context;

import java.nio.ByteBuffer;

/**
 * One service on the accessory link: start() registers it under its service id so that messages
 * for that id reach onMessageReceived, stop() unregisters it.
 */
public class BaseStreamController {
    private final Context context;
    private final AccessoryConnection transport;
    private final int serviceId;

    public BaseStreamController(Context context, AccessoryConnection transport, int serviceId) {
        this.context = context;
        this.transport = transport;
        this.serviceId = serviceId;
    }

    public AccessoryConnection.Logger getLogger() {
        return transport.getLogger();
    }

    public AccessoryConnection getTransport() {
        return transport;
    }

    public void start() {
        transport.registerService(serviceId, this);
    }

    public void stop() {
        transport.unregisterService(serviceId);
    }

    public void onMessageReceived(int service, int what, ByteBuffer content) {
        getLogger().log("Unhandled message " + what + " for service " + service);
    }
}

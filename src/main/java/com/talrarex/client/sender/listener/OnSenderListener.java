package com.talrarex.client.sender.listener;

/**
 * State of the media sender, reported on the main thread.
 */
public interface OnSenderListener {
    void onConnecting();

    void onConnected();

    void onNetGood();

    void onNetBad();

    void onPublishFail();

    void onDisConnected();
}

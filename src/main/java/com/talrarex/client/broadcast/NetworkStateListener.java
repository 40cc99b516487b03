package com.talrarex.client.broadcast;

import android.net.NetworkInfo;

import com.talrarex.client.utils.net.NetworkType;

/**
 * What WiFiReceiver reports: the Wi-Fi link's state and the kind of the active network.
 */
public interface NetworkStateListener {
    void onWifiStateChanged(NetworkInfo.State state);

    void onNetworkTypeChanged(NetworkType type);
}

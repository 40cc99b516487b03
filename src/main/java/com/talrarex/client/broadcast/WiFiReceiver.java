/*
 * Maps three broadcasts to listener calls. A network state change reports the Wi-Fi link state as
 * it is. Wi-Fi being switched off reports DISCONNECTED. A connectivity change reports the active
 * network's kind.
 */
package com.talrarex.client.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.talrarex.client.utils.net.NetworkType;

/**
 * Turns the Wi-Fi and connectivity broadcasts into NetworkStateListener calls. STATE_CHANGE is
 * sticky, so registering the receiver reports the current Wi-Fi state at once.
 */
public class WiFiReceiver extends BroadcastReceiver {
    private NetworkStateListener networkStateListener;

    public void setNetworkStateListener(NetworkStateListener networkStateListener) {
        this.networkStateListener = networkStateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, every broadcast is dropped, including the sticky one delivered on
        // registering.
        if (networkStateListener == null) {
            return;
        }
        String action = intent.getAction();
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                networkStateListener.onWifiStateChanged(info.getState());
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as UNKNOWN, which, like every state but DISABLED, reports
            // nothing.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                networkStateListener.onWifiStateChanged(NetworkInfo.State.DISCONNECTED);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo may return null when there is no network; getNetworkType turns
            // that into NETWORK_NO.
            networkStateListener.onNetworkTypeChanged(getNetworkType(manager.getActiveNetworkInfo()));
        }
    }

    private static NetworkType getNetworkType(NetworkInfo info) {
        // A network that exists but is not yet connected also counts as NETWORK_NO.
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NO;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.NETWORK_ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return NetworkType.NETWORK_5G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    // IWLAN, calls carried over Wi-Fi, is grouped with LTE as 4G.
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        return NetworkType.NETWORK_4G;
                    case TelephonyManager.NETWORK_TYPE_GSM:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return NetworkType.NETWORK_2G;
                    // Every other mobile subtype, such as HSPA, UMTS or an unknown one, counts as
                    // 3G.
                    default:
                        return NetworkType.NETWORK_3G;
                }
            default:
                // Other transports, such as Bluetooth or VPN, give NETWORK_UNKNOWN.
                return NetworkType.NETWORK_UNKNOWN;
        }
    }
}

/*
 * Finds the SSID of the current Wi-Fi connection by trying three sources in turn. These are the
 * connection info from WifiManager, the extra info of the active network, and the configured
 * network whose id matches the current connection. A later source is tried only while the result
 * is still empty or the <unknown ssid> placeholder. That placeholder is returned when no source
 * succeeds.
 */
package com.talrarex.client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

public class WifiUtils {
    public static String getWifiSsid(Context context) {
        String wifiID = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            wifiID = info.getSSID();
        }
        if (wifiID != null) {
            wifiID = wifiID.trim();
        }

        // WifiManager reports a UTF-8 SSID wrapped in double quotes, so a leading and trailing
        // quote pair is stripped.
        if (!TextUtils.isEmpty(wifiID)  && wifiID.charAt(0) == '"' && wifiID.charAt(wifiID.length() - 1) == '"') {
            wifiID = wifiID.substring(1, wifiID.length() - 1);
        }

        // The platform reports <unknown ssid> when the real name is not available to the app.
        if (TextUtils.isEmpty(wifiID) || "<unknown ssid>".equalsIgnoreCase(wifiID.trim())) {
            NetworkInfo activeNetworkInfo = null;
            try {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager != null) {
                    activeNetworkInfo = connManager.getActiveNetworkInfo();
                }
            } catch (Exception e) {
                // Any failure while reading the active network is only printed, which leaves the
                // result to the next fallback.
                e.printStackTrace();
            }

            if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getExtraInfo() != null) {
                // Every double quote is removed here, not just the outer pair.
                wifiID = activeNetworkInfo.getExtraInfo().replace("\"", "");
            }
        }

        if (TextUtils.isEmpty(wifiID) || "<unknown ssid>".equalsIgnoreCase(wifiID.trim())) {
            WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiID = "<unknown ssid>";
            if (mWifiManager != null) {
                // Matches by network id because the configured list holds every saved network, not
                // only the connected one.
                int currentNwId = mWifiManager.getConnectionInfo().getNetworkId();
                List<WifiConfiguration> configuredWifis = mWifiManager.getConfiguredNetworks();

                // An SSID taken from the configured networks is returned as stored, without
                // stripping quotes. The list is null while Wi-Fi is off.
                if (configuredWifis != null) {
                    for (WifiConfiguration wifi : configuredWifis) {
                        if (wifi.networkId == currentNwId) {
                            wifiID = wifi.SSID;
                            break;
                        }
                    }
                }
            }
        }

        return wifiID;
    }
}

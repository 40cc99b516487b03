package com.talrarex.client.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.talrarex.client.XbhApplication;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public class NetworkUtils2 {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /**
     * True only for a dotted IPv4 address such as "192.168.1.20", never for a share code.
     */
    public static boolean isIpAddress(String text) {
        return text != null && IPV4.matcher(text).matches();
    }

    /**
     * This phone's Wi-Fi IPv4 address, or null when Wi-Fi has none.
     */
    public static InetAddress getLocalInetAddress() {
        WifiManager wifiManager = (WifiManager) XbhApplication.getAppContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || wifiManager.getConnectionInfo() == null) {
            return null;
        }
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return null;
        }
        byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static InetAddress getLocalAddress() {
        return getLocalInetAddress();
    }

    public static InetAddress getIpAddress() {
        return getLocalInetAddress();
    }
}

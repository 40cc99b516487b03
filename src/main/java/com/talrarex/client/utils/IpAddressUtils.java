package com.talrarex.client.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.talrarex.client.XbhApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.regex.Pattern;

public class IpAddressUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /**
     * True only for a dotted IPv4 address such as "192.168.1.20", never for a share code.
     */
    public static boolean isIpAddress(String text) {
        return text != null && IPV4.matcher(text).matches();
    }

    /**
     * This phone's Wi-Fi IPv4 address; when Wi-Fi has none, the first non-loopback IPv4 address of
     * its network interfaces, or null when there is none.
     */
    public static InetAddress getLocalInetAddress() {
        WifiManager wifiManager = (WifiManager) XbhApplication.getAppContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || wifiManager.getConnectionInfo() == null) {
            return getInterfaceAddress();
        }
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return getInterfaceAddress();
        }
        byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static InetAddress getInterfaceAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            // no interface list
        }
        return null;
    }

    public static InetAddress getLocalAddress() {
        return getLocalInetAddress();
    }

    /**
     * As getLocalInetAddress, but loopback when the phone has no other address, so it is never null.
     */
    public static InetAddress getIpAddress() {
        InetAddress address = getLocalInetAddress();
        return address != null ? address : InetAddress.getLoopbackAddress();
    }
}

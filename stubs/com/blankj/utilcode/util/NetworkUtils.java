// Stand-in for utilcode's NetworkUtils: whether Wi-Fi is on.
package com.blankj.utilcode.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public final class NetworkUtils {
    public static boolean getWifiEnabled() {
        WifiManager wifi = (WifiManager) Utils.getApp().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }
}

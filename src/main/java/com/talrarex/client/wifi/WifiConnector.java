/*
 * Lazily creates one WifiConnector from the Application using double-checked locking on the class.
 * Also defines WifiCipherType for the WEP, WPA, open and invalid cases.
 */
package com.talrarex.client.wifi;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiConnector {
    public static enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
    }

    private static volatile WifiConnector instance = null;


    public WifiConnector(Application app) {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The application argument matters only on the first call. Later calls return the stored
     * instance.
     */
    public static WifiConnector getInstance(Application application) {
        if (instance == null) {
            synchronized (WifiConnector.class) {
                if (instance == null) {
                    instance = new WifiConnector(application);
                }
            }
        }
        return instance;
    }
}

/*
 * Lazily builds one process-wide holder for the system ConnectivityManager, using double-checked
 * locking on the class and a volatile instance field.
 */
package com.talrarex.client.wifi;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

public class ConnectivityHolder {
    private static volatile ConnectivityHolder instance = null;
    private ConnectivityManager connectivityManager;

    private ConnectivityHolder(Application app) {
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static ConnectivityHolder getInstance(Application application) {
        if (instance == null) {
            synchronized (ConnectivityHolder.class) {
                if (instance == null) {
                    instance = new ConnectivityHolder(application);
                }
            }
        }
        return instance;
    }

    public ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    /**
     * Only clears the static reference. Holders already returned keep their manager, and the next
     * getInstance call builds a new one.
     */
    public void release() {
        instance = null;
    }
}

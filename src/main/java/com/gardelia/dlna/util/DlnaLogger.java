package com.gardelia.dlna.util;

import android.util.Log;

/**
 * Log output of the DLNA part; written only while DlnaUtils debug output is on.
 */
public class DlnaLogger {
    private static final String TAG = "DLNA";

    public static void log(String tag, String msg) {
        if (DlnaUtils.debug) {
            Log.d(tag, msg);
        }
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void info(String tag, String msg) {
        if (DlnaUtils.debug) {
            Log.i(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }
}

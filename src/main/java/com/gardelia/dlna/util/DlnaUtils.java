package com.gardelia.dlna.util;

import java.io.File;

/**
 * Helpers of the DLNA part.
 */
public class DlnaUtils {
    static boolean debug = false;

    public static void setDebug(boolean debug) {
        DlnaUtils.debug = debug;
    }

    /**
     * Name of the folder a file lies in, e.g. "Camera" for "/sdcard/DCIM/Camera/a.jpg".
     */
    public static String getFolderName(String path) {
        File parent = new File(path).getParentFile();
        return parent == null ? "" : parent.getName();
    }
}

package com.talrarex.client.constant;

import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide state of the current receiver link, read and written by every area.
 */
public class Constant {

    public static String serverip = "";
    public static String shareCode = "";
    // Parsed as an int when it is sent, so it stays "" or digits.
    public static String ssrc = "";
    public static String session = "";
    public static String aeskey = "";
    public static String connection = "";
    public static String RECEIVER_DEVICES_NAME = "";
    public static String SSID = "";
    public static String DEVICES_NAME = "";
    public static String DEVICES_HOST_NAME = "";
    public static String DEVICES_HOST_ADDRESS = "";
    public static String DLNA_UUID = "";
    public static String ftpremotefilepath = "";
    // Sent as "Model:" in OPTIONS until the user names the device.
    public static String deviceName = Build.MODEL;

    // Receivers that already gave this phone an ssrc.
    public static Set<String> ips = new HashSet<>();

    public static int seq = 0;
    // Audio is captured from API 29 on; ANNOUNCE may go out before the stream sets it.
    public static int audio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 1 : 0;
    public static int DLNA_PORT = 0;
    // The receiver's LRTSP control port; the other three come from its Transport reply.
    public static int PORT_RTSP = 38765;
    public static int PORT_TCP = 0;
    public static int PORT_RTCP = 0;
    public static int PORT_CONTROL = 0;
    public static int reverse_cast_width = 0;
    public static int reverse_cast_height = 0;
    public static int screen_real_w = 0;
    public static int screen_real_h = 0;
    public static int seldirectory = 0;

    // Without a moderator nothing grants control, so it starts granted.
    public static boolean couldOperate = true;
    public static boolean isFrom = false;
    public static boolean isFromNFC = false;
    public static boolean isConnectUI = false;
    public static boolean hasModeratorControl = false;
    public static boolean isBaseProduct = false;
    public static boolean DLNARunning = false;
    public static boolean isDLNA = false;
    public static boolean isSend = false;
    public static boolean isServerLandscape = false;
    public static boolean openSelf = false;
    public static boolean reverse = false;
    public static boolean CAST_REVERSE_CONTROL = false;
}

package com.gardelia.usb.configuration;

/**
 * Video settings of the USB cast. The size statics hold what the sink asked for; the query tells
 * the sink DEFAULT_DPI.
 */
public class VideoConfiguration {
    public static int DEFAULT_WIDTH = 1920;
    public static int DEFAULT_HEIGHT = 1080;
    public static int DEFAULT_DPI = 320;
    public static boolean isFullScreen;

    public String mime = "video/avc";

    public static VideoConfiguration getDefaultVideoConfiguration() {
        return new VideoConfiguration();
    }
}

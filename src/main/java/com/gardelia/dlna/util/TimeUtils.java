package com.gardelia.dlna.util;

import java.util.Locale;

/**
 * UPnP time strings ("HH:MM:SS", as in RelTime/TrackDuration/Seek) to seconds and back.
 */
public class TimeUtils {
    /**
     * "01:02:05" gives 3725; a fraction after the seconds is dropped; text that is no time gives 0.
     */
    public static int parseTime(String time) {
        int seconds = 0;
        try {
            for (String part : time.split(":")) {
                seconds = seconds * 60 + (int) Double.parseDouble(part);
            }
        } catch (Exception e) {
            return 0;
        }
        return seconds;
    }

    public static String formatTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}

package com.talrarex.client.constant;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Encoder settings of the screen cast. screen_w/screen_h follow the orientation (0 portrait,
 * 1 landscape) and how many screens the receiver shows at once.
 */
public class MediaCodecConfig {

    public static int orientation = 0;
    public static int screen_w = 1080;
    public static int screen_h = 1920;
    public static int RECEIVER_DEVICES_SHOW_COUNT = 0;
    public static int VIDEO_FPS = 30;
    public static int KEY_BIT_RATE = 4 * 1000 * 1000;
    // seconds between key frames
    public static int KEY_I_FRAME_INTERVAL = 1;

    /**
     * Recomputes the stream size: 1080p while the receiver shows one screen, 720p when it splits
     * its display between several. Returns true when the size changed.
     */
    public static boolean resetConfig() {
        int longSide = RECEIVER_DEVICES_SHOW_COUNT > 1 ? 1280 : 1920;
        int shortSide = RECEIVER_DEVICES_SHOW_COUNT > 1 ? 720 : 1080;
        int w = orientation == 1 ? longSide : shortSide;
        int h = orientation == 1 ? shortSide : longSide;
        boolean changed = w != screen_w || h != screen_h;
        screen_w = w;
        screen_h = h;
        return changed;
    }

    /**
     * Sets the starting orientation and real screen size from the device, then the stream size.
     */
    public static void dynamicChangeResolution(Context context) {
        orientation = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        Constant.screen_real_w = dm.widthPixels;
        Constant.screen_real_h = dm.heightPixels;
        resetConfig();
    }
}

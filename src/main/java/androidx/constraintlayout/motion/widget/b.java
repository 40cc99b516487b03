package androidx.constraintlayout.motion.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.talrarex.client.XbhApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * The app's own static helpers, kept under the class name they were merged into.
 */
public class b {

    /**
     * Big-endian: the low len bytes of value, e.g. (0x01020304, 4) gives 01 02 03 04. Same as
     * TouchRunnable.int2Bytes.
     */
    public static byte[] intToBytes(int value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[len - i - 1] = (byte) ((value >> 8 * i) & 0xff);
        }
        return bytes;
    }

    /**
     * The first size bytes of a media packet, as they go on the socket.
     */
    public static byte[] firstBytes(byte[] data, int size) {
        return Arrays.copyOf(data, size);
    }

    /**
     * True for a share code: 6 or 8 digits, or 8 letters (upper case, as typed or scanned).
     * An IP address is not a share code.
     */
    public static boolean isShareCode(String code) {
        return code != null && code.matches("\\d{6}|\\d{8}|[A-Z]{8}");
    }

    /**
     * The media URL handed to the renderer, tagged with this sender's ssrc so the receiver can
     * match it to the cast session.
     */
    public static String withSsrc(String playUri, String ssrc) {
        return playUri + (playUri.contains("?") ? "&" : "?") + "ssrc=" + ssrc;
    }

    /**
     * Absolute path of the saved thumbnail of a video item; also its path on the media server.
     */
    public static String thumbnailPath(String id) {
        return new File(XbhApplication.getAppContext().getCacheDir(), "thumbnails/" + id + ".jpg")
                .getAbsolutePath();
    }

    public static void saveJpeg(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Milliseconds as "mm:ss", or "HH:mm:ss" from one hour on.
     */
    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        long h = seconds / 3600;
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Real display height in pixels.
     */
    public static int getScreenHeight(Context context) {
        return realSize(context).y;
    }

    /**
     * Real display width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return realSize(context).x;
    }

    private static Point realSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Horizontal "can load more": the view under the touch can scroll no further right. A list
     * that does not fill its width only counts when loadWhenNotFull.
     */
    public static boolean canLoadMoreHorizontally(View content, PointF down, boolean loadWhenNotFull) {
        View target = viewUnder(content, down);
        if (target.canScrollHorizontally(1)) {
            return false;
        }
        return loadWhenNotFull || target.canScrollHorizontally(-1);
    }

    /**
     * Horizontal "can refresh": the view under the touch can scroll no further left.
     */
    public static boolean canRefreshHorizontally(View content, PointF down) {
        return !viewUnder(content, down).canScrollHorizontally(-1);
    }

    private static View viewUnder(View content, PointF down) {
        if (down == null || !(content instanceof ViewGroup) || content.canScrollHorizontally(1)
                || content.canScrollHorizontally(-1)) {
            return content;
        }
        ViewGroup group = (ViewGroup) content;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            float x = down.x + group.getScrollX() - child.getLeft();
            float y = down.y + group.getScrollY() - child.getTop();
            if (child.getVisibility() == View.VISIBLE && x >= 0 && y >= 0
                    && x < child.getWidth() && y < child.getHeight()) {
                return viewUnder(child, new PointF(x, y));
            }
        }
        return content;
    }
}

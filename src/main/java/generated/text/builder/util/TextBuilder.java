package generated.text.builder.util;

import android.util.Log;

/**
 * StringBuilder starters for log lines.
 */
public class TextBuilder {

    /**
     * Starts a StringBuilder with the given text.
     */
    public static StringBuilder of(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder joinArgs(String s1, int v1, String s2, int v2, String s3) {
        return new StringBuilder(s1).append(v1).append(s2).append(v2).append(s3);
    }

    public static void logWithValue(String msg, int value, String tag) {
        Log.d(tag, msg + value);
    }
}

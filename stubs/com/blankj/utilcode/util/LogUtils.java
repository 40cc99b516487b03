// Stand-in for utilcode's LogUtils: joins all contents into one android.util.Log line (with any Throwable's stack trace).
package com.blankj.utilcode.util;

import android.util.Log;

/**
 * Every call logs under the fixed tag LogUtils, without the caller-named tag and header utilcode
 * adds by default.
 */
public final class LogUtils {
    private static final String TAG = "LogUtils";

    private static void log(int priority, Object... contents) {
        StringBuilder sb = new StringBuilder();
        Throwable thrown = null;
        if (contents != null) {
            for (Object content : contents) {
                if (content instanceof Throwable) thrown = (Throwable) content;
                if (sb.length() > 0) sb.append(' ');
                sb.append(content);
            }
        }
        if (thrown != null) sb.append('\n').append(Log.getStackTraceString(thrown));
        Log.println(priority, TAG, sb.toString());
    }

    public static void v(Object... contents) { log(Log.VERBOSE, contents); }

    public static void d(Object... contents) { log(Log.DEBUG, contents); }

    public static void i(Object... contents) { log(Log.INFO, contents); }

    public static void w(Object... contents) { log(Log.WARN, contents); }

    public static void e(Object... contents) { log(Log.ERROR, contents); }

    public static void a(Object... contents) { log(Log.ASSERT, contents); }
}

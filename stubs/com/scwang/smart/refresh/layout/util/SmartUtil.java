// Stand-in for SmartRefreshLayout's SmartUtil (com.scwang.smart.refresh.layout.util.SmartUtil).
package com.scwang.smart.refresh.layout.util;

import android.content.res.Resources;
import android.widget.AbsListView;

public class SmartUtil {
    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static void scrollListBy(AbsListView listView, int y) {
        // Needs API 19; the library also supports older Android.
        listView.scrollListBy(y);
    }
}

// Stand-in for SmartRefreshLayout's SmartUtil (com.scwang.smart.refresh.layout.c.b): c = dp to px, j = scroll a list.
package com.scwang.smart.refresh.layout.c;

import android.content.res.Resources;
import android.widget.AbsListView;

public class b {
    public static int c(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static void j(AbsListView listView, int y) {
        listView.scrollListBy(y);
    }
}

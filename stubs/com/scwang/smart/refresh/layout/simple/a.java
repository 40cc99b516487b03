// Stand-in for SmartRefreshLayout's SimpleBoundaryDecider (com.scwang.smart.refresh.layout.simple.a): decides whether
// the content is at its start (b = canRefresh) or end (a = canLoadMore); a = the last touch point, c = load more
// when the content is not full.
package com.scwang.smart.refresh.layout.simple;

import android.graphics.PointF;
import android.view.View;

public class a {
    public PointF a;
    public boolean c = true;

    public boolean a(View content) {
        return !content.canScrollVertically(1);
    }

    public boolean b(View content) {
        return !content.canScrollVertically(-1);
    }
}

// Stand-in for SmartRefreshLayout's SimpleBoundaryDecider (com.scwang.smart.refresh.layout.simple.SimpleBoundaryDecider):
// decides whether the content is at its start (canRefresh) or end (canLoadMore); mActionEvent is the last touch point.
package com.scwang.smart.refresh.layout.simple;

import android.graphics.PointF;
import android.view.View;

public class SimpleBoundaryDecider {
    public PointF mActionEvent;
    public boolean mEnableLoadMoreWhenContentNotFull = true;

    public boolean canLoadMore(View content) {
        return !content.canScrollVertically(1);
    }

    public boolean canRefresh(View content) {
        return !content.canScrollVertically(-1);
    }
}

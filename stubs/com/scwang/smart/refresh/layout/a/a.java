// Stand-in for SmartRefreshLayout's RefreshComponent (com.scwang.smart.refresh.layout.a.a): what the layout tells its
// header while it is pulled, released, refreshing and finished (obfuscated names as the app's header overrides them).
package com.scwang.smart.refresh.layout.a;

import android.view.View;

import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.b;

public interface a {
    View getView();

    b getSpinnerStyle();

    void setPrimaryColors(int... colors);

    /** onInitialized */
    void i(e kernel, int height, int maxDragHeight);

    /** onHorizontalDrag */
    void e(float percentX, int offsetX, int offsetMax);

    /** onMoving */
    void h(boolean isDragging, float percent, int offset, int height, int maxDragHeight);

    /** onReleased */
    void b(f_2 refreshLayout, int height, int maxDragHeight);

    /** onStartAnimator */
    void n(f_2 refreshLayout, int height, int maxDragHeight);

    /** onFinish: returns how long (ms) the finished state stays before the header goes back */
    int g(f_2 refreshLayout, boolean success);

    /** isSupportHorizontalDrag */
    boolean j();

    /** onStateChanged */
    void l(f_2 refreshLayout, RefreshState oldState, RefreshState newState);
}

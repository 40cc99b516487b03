// Stand-in for SmartRefreshLayout's RefreshContentWrapper (com.scwang.smart.refresh.layout.wrapper.a): holds the
// content view; a(spinner) returns itself as the animator listener that scrolls the content along with the spinner
// when the content can still scroll that way.
package com.scwang.smart.refresh.layout.wrapper;

import android.animation.ValueAnimator;
import android.view.View;

import com.scwang.smart.refresh.layout.a.e;

public class a implements ValueAnimator.AnimatorUpdateListener {
    protected View c;
    protected int f;
    protected com.scwang.smart.refresh.layout.simple.a boundaryDecider = new com.scwang.smart.refresh.layout.simple.a();
    protected boolean enableLoadMoreWhenContentNotFull;

    public a(View contentView) {
        this.c = contentView;
    }

    /** getView */
    public View f() {
        return c;
    }

    /** setScrollBoundaryDecider */
    public void k(com.scwang.smart.refresh.layout.simple.a decider) {
        if (decider != null) boundaryDecider = decider;
    }

    /** setEnableLoadMoreWhenContentNotFull */
    public void j(boolean enable) {
        enableLoadMoreWhenContentNotFull = enable;
    }

    /** setUpComponent: fixed header/footer views are not moved by this stand-in */
    public void l(e kernel, View fixedHeader, View fixedFooter) {
    }

    /** scrollContentWhenFinished */
    public ValueAnimator.AnimatorUpdateListener a(int spinner) {
        if (c != null && spinner != 0
                && ((spinner < 0 && c.canScrollVertically(1)) || (spinner > 0 && c.canScrollVertically(-1)))) {
            f = spinner;
            return this;
        }
        return null;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        c.scrollBy(0, value - f);
        f = value;
    }
}

// Stand-in for SmartRefreshLayout's RefreshContentWrapper (com.scwang.smart.refresh.layout.wrapper.a): holds the
// content view; a(spinner) and onAnimationUpdate are the hooks the app's horizontal wrapper overrides (the layout
// stand-in never calls them).
package com.scwang.smart.refresh.layout.wrapper;

import android.animation.ValueAnimator;
import android.view.View;

import com.scwang.smart.refresh.layout.a.e;

public class a implements ValueAnimator.AnimatorUpdateListener {
    protected View c;
    protected int f;

    public a(View contentView) {
        this.c = contentView;
    }

    /** getView */
    public View f() {
        return c;
    }

    /** setScrollBoundaryDecider */
    public void k(com.scwang.smart.refresh.layout.simple.a decider) {
    }

    /** setEnableLoadMoreWhenContentNotFull */
    public void j(boolean enable) {
    }

    /** setUpComponent: fixed header/footer views are not moved by this stand-in */
    public void l(e kernel, View fixedHeader, View fixedFooter) {
    }

    /** scrollContentWhenFinished */
    public ValueAnimator.AnimatorUpdateListener a(int spinner) {
        return null;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
    }
}

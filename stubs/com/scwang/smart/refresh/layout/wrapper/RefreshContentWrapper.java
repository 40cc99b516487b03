// Stand-in for SmartRefreshLayout's RefreshContentWrapper (com.scwang.smart.refresh.layout.wrapper.RefreshContentWrapper):
// holds the content view; scrollContentWhenFinished(spinner) and onAnimationUpdate are the hooks the app's horizontal
// wrapper overrides (the layout stand-in never calls them).
package com.scwang.smart.refresh.layout.wrapper;

import android.animation.ValueAnimator;
import android.view.View;

import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.simple.SimpleBoundaryDecider;

public class RefreshContentWrapper implements ValueAnimator.AnimatorUpdateListener {
    protected View mScrollableView;
    protected int mLastSpinner;

    public RefreshContentWrapper(View contentView) {
        this.mScrollableView = contentView;
    }

    public View getView() {
        return mScrollableView;
    }

    public void setScrollBoundaryDecider(SimpleBoundaryDecider decider) {
    }

    public void setEnableLoadMoreWhenContentNotFull(boolean enable) {
    }

    /** Fixed header/footer views are not moved by this stand-in. */
    public void setUpComponent(RefreshKernel kernel, View fixedHeader, View fixedFooter) {
    }

    public ValueAnimator.AnimatorUpdateListener scrollContentWhenFinished(int spinner) {
        return null;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
    }
}

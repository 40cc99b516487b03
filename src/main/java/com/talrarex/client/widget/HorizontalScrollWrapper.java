package com.talrarex.client.widget;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.AbsListView;

import com.scwang.smart.refresh.layout.util.SmartUtil;

public class HorizontalScrollWrapper extends com.scwang.smart.refresh.layout.wrapper.RefreshContentWrapper {
    HorizontalScrollWrapper(View contentView) {
        super(contentView);
    }

    /**
     * Returns itself only when the scrollable view can still scroll in the direction the spinner
     * pushes: toward the end for negative values, toward the start for positive ones. Zero or no
     * scrollable view gives null.
     */
    @Override
    public ValueAnimator.AnimatorUpdateListener scrollContentWhenFinished(int spinner) {
        if (mScrollableView != null) {
            if (spinner != 0 && (
                    (spinner < 0 && mScrollableView.canScrollHorizontally(1))
                            || (spinner > 0 && mScrollableView.canScrollHorizontally(-1)))) {
                mLastSpinner = spinner;
                return this;
            }
            return null;
        }
        return null;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Scrolls by the change since the previous frame, starting from the spinner value stored
        // above. Any error while scrolling is swallowed.
        int currY = (int) animation.getAnimatedValue();
        try {
            if (mScrollableView instanceof AbsListView) {
                SmartUtil.scrollListBy((AbsListView) mScrollableView, currY - mLastSpinner);
            } else {
                mScrollableView.scrollBy(currY - mLastSpinner, 0);
            }
        } catch (Throwable ignored) {
        }
        mLastSpinner = currY;
    }
}

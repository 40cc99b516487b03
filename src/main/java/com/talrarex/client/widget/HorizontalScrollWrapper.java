package com.talrarex.client.widget;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.AbsListView;

import com.scwang.smart.refresh.layout.c.b;

public class HorizontalScrollWrapper extends com.scwang.smart.refresh.layout.wrapper.a {
    HorizontalScrollWrapper(View contentView) {
        super(contentView);
    }

    /**
     * Returns itself only when c can still scroll in the direction the spinner pushes: toward the
     * end for negative values, toward the start for positive ones. Zero or a null c gives null.
     */
    @Override
    public ValueAnimator.AnimatorUpdateListener a(int spinner) {
        if (c != null) {
            if (spinner != 0 && (
                    (spinner < 0 && c.canScrollHorizontally(1))
                            || (spinner > 0 && c.canScrollHorizontally(-1)))) {
                f = spinner;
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
            if (c instanceof AbsListView) {
                b.j((AbsListView) c, currY - f);
            } else {
                c.scrollBy(currY - f, 0);
            }
        } catch (Throwable ignored) {
        }
        f = currY;
    }
}

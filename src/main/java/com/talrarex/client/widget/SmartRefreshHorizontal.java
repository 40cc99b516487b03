package com.talrarex.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.talrarex.client.R;

/**
 * Refresh layout turned -90 degrees so a vertical pull acts on horizontally scrolling content.
 * Measure and layout swap width and height to match.
 */
public class SmartRefreshHorizontal extends SmartRefreshLayout {

    public SmartRefreshHorizontal(Context context) {
        this(context, null);
    }

    // Set while the layout is redone with width and height swapped
    protected boolean layingOutRotated = false;

    public SmartRefreshHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEnableAutoLoadMore(false);
        setScrollBoundaryDecider(new com.scwang.smart.refresh.layout.simple.SimpleBoundaryDecider() {
            @Override
            public boolean canLoadMore(View content) {
                return androidx.constraintlayout.motion.widget.b.canLoadMoreHorizontally(content, mActionEvent, mEnableLoadMoreWhenContentNotFull);
            }

            @Override
            public boolean canRefresh(View header) {
                return androidx.constraintlayout.motion.widget.b.canRefreshHorizontally(header, mActionEvent);
            }
        });
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The content wrapper is swapped for HorizontalScrollWrapper once, on the same content
        // view, and the boundary decider, the load-more setting and the kernel are applied again. The instanceof check keeps a later attach from
        // wrapping it twice.
        if (mRefreshContent != null && !(mRefreshContent instanceof HorizontalScrollWrapper)) {
            mRefreshContent = new HorizontalScrollWrapper(mRefreshContent.getView());
            // An id of 0 or less means there is no fixed header or footer to look up.
            View fixedHeader = mFixedHeaderViewId > 0 ? findViewById(mFixedHeaderViewId) : null;
            View fixedFooter = mFixedFooterViewId > 0 ? findViewById(mFixedFooterViewId) : null;
            mRefreshContent.setScrollBoundaryDecider(mScrollBoundaryDecider);
            mRefreshContent.setEnableLoadMoreWhenContentNotFull(mEnableLoadMoreWhenContentNotFull);
            mRefreshContent.setUpComponent(mKernel, fixedHeader, fixedFooter);
        }
        setRotation(-90);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        // For example, width 1080 and height 600 give an offset of -240, so the first pass moves
        // the box 240 left and 240 down.
        final int offset = (height - width) / 2;
        // Second pass, reached through super.layout in the else branch. Every visible child other
        // than the header and footer is turned 90 degrees and placed in the swapped area, then the
        // base class lays out the rest.
        if (layingOutRotated) {
            int cl = getPaddingLeft(), ct = getPaddingTop();
            int cr = getPaddingRight(), cb = getPaddingBottom();
            final com.scwang.smart.refresh.layout.api.RefreshComponent header = this.mRefreshHeader;
            final com.scwang.smart.refresh.layout.api.RefreshComponent footer = this.mRefreshFooter;
            for (int i = 0, len = getChildCount(); i < len; i++) {
                final View child = getChildAt(i);
                if ((header == null || child != header.getView())
                        && (footer == null || child != footer.getView())
                        && child.getVisibility() != GONE) {

                    // Axes are swapped: childHeight is the width less top and bottom padding, and
                    // childWidth is the height less left and right padding. Margins are subtracted
                    // the same swapped way.
                    int childHeight = width - (ct + cb);
                    int childWidth = height - (cl + cr);
                    int childLeft = cb;
                    int childTop = cl;
                    ViewGroup.LayoutParams clp = child.getLayoutParams();
                    if (clp instanceof ViewGroup.MarginLayoutParams) {
                        childHeight -= ((ViewGroup.MarginLayoutParams) clp).topMargin + ((ViewGroup.MarginLayoutParams) clp).bottomMargin;
                        childWidth -= ((ViewGroup.MarginLayoutParams) clp).leftMargin + ((ViewGroup.MarginLayoutParams) clp).rightMargin;
                        childLeft += ((ViewGroup.MarginLayoutParams) clp).bottomMargin;
                        childTop += ((ViewGroup.MarginLayoutParams) clp).leftMargin;
                    }

                    // Shift so the child stays centred after its 90 degree rotation
                    final int centerShift = (childHeight - childWidth) / 2;
                    // For example, childHeight 1000 and childWidth 600 give 200, which moves the
                    // child 200 right and 200 up.
                    childLeft += centerShift;
                    childTop -= centerShift;
                    child.setRotation(90);
                    child.setTag(R.id.srl_tag, "GONE");

                    child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
                    child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                }
            }
            super.onLayout(changed, l, t, r, b);
        } else {
            // First pass: shift the box by offset and lay out again with the flag set, so onLayout
            // takes the rotated branch. The flag is cleared straight after.
            t -= offset;
            l += offset;
            layingOutRotated = true;
            super.layout(l, t, l + width, t + height);
            layingOutRotated = false;
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are passed in swapped order, so the measured width follows the parent's height
        // limit and the height follows its width.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    }
}

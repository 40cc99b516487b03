// Stand-in for SmartRefreshLayout (com.scwang.smart.refresh.layout.SmartRefreshLayout): a layout around one content
// view with a refresh header above it. A downward drag, while refresh is enabled and the content is at its top, pulls
// content and header down (damped); past the header height the state goes to ReleaseToRefresh, and a release there
// holds the header open, sets Refreshing and calls the refresh listener; finishRefresh() closes it again after the
// header's finish delay. Header callbacks and state changes go to the header as the library does.
package com.scwang.smart.refresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smart.refresh.layout.api.RefreshComponent;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.layout.simple.SimpleBoundaryDecider;
import com.scwang.smart.refresh.layout.util.SmartUtil;
import com.scwang.smart.refresh.layout.wrapper.RefreshContentWrapper;

/**
 * Unlike the library, it has no footer, load-more, nested scrolling or overscroll bounce, and it
 * supplies no default header, so no pull starts until setRefreshHeader is called. A pull starts
 * only from the None state, and the spinner offset moves every child, header and content alike.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    protected RefreshContentWrapper mRefreshContent;
    protected RefreshComponent mRefreshHeader;
    protected RefreshComponent mRefreshFooter;
    /** kernel handed to the components */
    protected RefreshKernel mKernel = new RefreshKernel() {
    };
    protected int mFixedHeaderViewId;
    protected int mFixedFooterViewId;
    protected SimpleBoundaryDecider mScrollBoundaryDecider;
    protected boolean mEnableLoadMoreWhenContentNotFull = true;

    private boolean enableRefresh = true;
    private int headerHeight = SmartUtil.dp2px(100);
    private OnRefreshListener refreshListener;
    private RefreshState state = RefreshState.None;
    private int spinner;
    private float downY;
    private boolean dragging;
    private ValueAnimator animator;
    private final int touchSlop;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private int maxDrag() {
        return (int) (headerHeight * 2.5f);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (mRefreshContent == null && (mRefreshHeader == null || child != mRefreshHeader.getView())) mRefreshContent = new RefreshContentWrapper(child);
    }

    // ---- RefreshLayout

    @Override
    public ViewGroup getLayout() {
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        if (state == RefreshState.Refreshing) {
            int delay = mRefreshHeader != null ? mRefreshHeader.onFinish(this, true) : 0;
            postDelayed(() -> {
                if (state == RefreshState.Refreshing) {
                    setState(RefreshState.None);
                    animateSpinner(0);
                }
            }, delay);
        }
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setRefreshHeader(RefreshHeader header) {
        if (mRefreshHeader != null) removeView(mRefreshHeader.getView());
        mRefreshHeader = header;
        View view = header.getView();
        addView(view, 0, new MarginLayoutParams(-1, headerHeight));
        header.onInitialized(mKernel, headerHeight, maxDrag());
        return this;
    }

    @Override
    public RefreshLayout setHeaderHeight(float heightDp) {
        headerHeight = SmartUtil.dp2px(heightDp);
        if (mRefreshHeader != null) {
            mRefreshHeader.getView().getLayoutParams().height = headerHeight;
            mRefreshHeader.onInitialized(mKernel, headerHeight, maxDrag());
            requestLayout();
        }
        return this;
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    /**
     * Ignored: there is no footer or load-more here, while the library uses this flag to load more
     * on reaching the end of the list.
     */
    public RefreshLayout setEnableAutoLoadMore(boolean enabled) {
        return this;
    }

    public RefreshLayout setScrollBoundaryDecider(SimpleBoundaryDecider decider) {
        mScrollBoundaryDecider = decider;
        if (mRefreshContent != null) mRefreshContent.setScrollBoundaryDecider(decider);
        return this;
    }

    // ---- layout

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(-1, -1);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    private boolean isHeader(View child) {
        return mRefreshHeader != null && child == mRefreshHeader.getView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            if (isHeader(child)) {
                child.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), -1),
                        MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            width = Math.max(width, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            height = Math.max(height, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            if (isHeader(child)) {
                int top = getPaddingTop() - headerHeight;
                child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + headerHeight);
            } else {
                int left = getPaddingLeft() + lp.leftMargin;
                int top = getPaddingTop() + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            child.setTranslationY(spinner);
        }
    }

    // ---- pulling

    private boolean contentAtTop() {
        if (mRefreshContent == null) return true;
        View content = mRefreshContent.getView();
        return mScrollBoundaryDecider != null ? mScrollBoundaryDecider.canRefresh(content) : !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (enableRefresh && mRefreshHeader != null && state == RefreshState.None
                        && event.getY() - downY > touchSlop && contentAtTop()) {
                    dragging = true;
                    downY = event.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return enableRefresh && mRefreshHeader != null && state == RefreshState.None;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && enableRefresh && mRefreshHeader != null && state == RefreshState.None
                        && event.getY() - downY > touchSlop) {
                    dragging = true;
                    downY = event.getY();
                }
                if (dragging) {
                    float dy = Math.max(0, event.getY() - downY);
                    int max = maxDrag();
                    moveSpinner((int) (max * (1 - Math.exp(-dy / max))), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (state == RefreshState.ReleaseToRefresh) {
                        startRefreshing();
                    } else {
                        setState(RefreshState.None);
                        animateSpinner(0);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void startRefreshing() {
        setState(RefreshState.Refreshing);
        animateSpinner(headerHeight);
        mRefreshHeader.onReleased(this, headerHeight, maxDrag());
        mRefreshHeader.onStartAnimator(this, headerHeight, maxDrag());
        if (refreshListener != null) refreshListener.onRefresh(this);
    }

    private void moveSpinner(int value, boolean isDragging) {
        spinner = value;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setTranslationY(value);
        if (mRefreshHeader != null) {
            mRefreshHeader.onMoving(isDragging, value / (float) headerHeight, value, headerHeight, maxDrag());
            if (isDragging) {
                setState(value >= headerHeight ? RefreshState.ReleaseToRefresh
                        : value > 0 ? RefreshState.PullDownToRefresh : RefreshState.None);
            }
        }
    }

    private void animateSpinner(int target) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(spinner, target);
        animator.setDuration(250);
        animator.addUpdateListener(a -> moveSpinner((int) a.getAnimatedValue(), false));
        animator.start();
    }

    private void setState(RefreshState newState) {
        RefreshState old = state;
        if (old == newState) return;
        state = newState;
        if (mRefreshHeader != null) mRefreshHeader.onStateChanged(this, old, newState);
    }
}

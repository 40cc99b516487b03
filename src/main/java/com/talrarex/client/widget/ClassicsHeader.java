/*
 * Pull-down header for SmartRefreshLayout that stacks a spacer, a frame-animated progress image,
 * an arrow, a title and another spacer in a centred vertical column. The refresh layout drives it
 * through RefreshHeader callbacks. onStateChanged swaps the arrow and progress views and sets the
 * title, onStartAnimator starts the frame animation, and onFinish stops it and shows a success or
 * failure text. The views and the animation are created once in the constructor, and every
 * callback works on those same objects.
 */
package com.talrarex.client.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.talrarex.client.R;

public class ClassicsHeader extends LinearLayout implements RefreshHeader {

    private ImageView progressView;

    /**
     * Taken from progressView's drawable, so starting and stopping it here runs the animation
     * shown in that view.
     */
    private AnimationDrawable animationDrawable;

    private ImageView arrowView;

    private TextView titleText;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);

        titleText = new TextView(context);
        arrowView = new ImageView(context);
        progressView = new ImageView(context);
        progressView.setImageResource(R.drawable.main_refresh_anim);
        arrowView.setImageResource(R.drawable.ic_arrow);
        // The cast holds only while main_refresh_anim is an animation-list drawable. Any
        // other drawable type throws ClassCastException when the header is built.
        animationDrawable = (AnimationDrawable) progressView.getDrawable();

        // A fixed 31dp space above and a 26dp space below pad the column. dp2px turns each size
        // into pixels for the current screen density.
        addView(new Space(context), com.scwang.smart.refresh.layout.util.SmartUtil.dp2px(31.0F),
                com.scwang.smart.refresh.layout.util.SmartUtil.dp2px(31.0F));
        // Arrow and progress are both 20dp squares and both start visible. onStateChanged shows
        // one and hides the other for None, PullDownToRefresh and Refreshing.
        addView(progressView, com.scwang.smart.refresh.layout.util.SmartUtil.dp2px(20.0F),
                com.scwang.smart.refresh.layout.util.SmartUtil.dp2px(20.0F));
        addView(arrowView, com.scwang.smart.refresh.layout.util.SmartUtil.dp2px(20.0F),
                com.scwang.smart.refresh.layout.util.SmartUtil.dp2px(20.0F));
        addView(titleText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(new Space(context), com.scwang.smart.refresh.layout.util.SmartUtil.dp2px(26.0F),
                com.scwang.smart.refresh.layout.util.SmartUtil.dp2px(26.0F));

        setMinimumHeight(com.scwang.smart.refresh.layout.util.SmartUtil.dp2px(60.0F));
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        animationDrawable.stop();
        progressView.setVisibility(GONE);
        if (success) {
            titleText.setText(getResources().getString(R.string.refresh_listview_footer_completed));
        } else {
            titleText.setText(getResources().getString(R.string.refresh_listview_footer_fail_completed));
        }
        // 500 is the delay in milliseconds that the refresh layout waits, with the completion text
        // showing, before it retracts the header.
        return 500;
    }

    @Override
    public void setPrimaryColors(int... colors) {

    }

    @Override
    public void onHorizontalDrag(float percent, int offset, int offsetMax) {

    }

    /**
     * Only starts the frame animation. The progress view is made visible in onStateChanged when the state
     * becomes Refreshing.
     */
    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int extendedHeight) {
        animationDrawable.start();
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {

    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {

    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Translate makes the header move down together with the content as it is pulled, instead
        // of staying fixed behind it.
        return SpinnerStyle.Translate;
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        // Other states leave the views unchanged. None and PullDownToRefresh also keep whatever
        // title was last set, such as the completion text from onFinish.
        switch (newState) {
            case None:
            case PullDownToRefresh:
                arrowView.setVisibility(VISIBLE);
                progressView.setVisibility(GONE);
                // Rotates the arrow back to 0 degrees. This undoes the 180 degree flip from
                // ReleaseToRefresh when the user drags back below the trigger point.
                arrowView.animate().rotation(0);
                break;
            case Refreshing:
                titleText.setText(getResources().getString(R.string.refresh_listview_footer_refreshing));
                progressView.setVisibility(VISIBLE);
                arrowView.setVisibility(GONE);
                break;

            case ReleaseToRefresh:
                titleText.setText(getResources().getString(R.string.refresh_listview_footer_release));
                // Only rotates the arrow. Its visibility stays as PullDownToRefresh left it.
                arrowView.animate().rotation(180);
                break;
        }
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {

    }

}

/*
 * Draws an on/off switch as a rounded track with a round thumb. Taps arrive through the view's own
 * click listener, which flips the state, repaints and then reports the new state, while setCheck
 * changes the state without any report.
 */
package com.talrarex.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rounded on/off switch. A tap flips it and tells the listener; setCheck only sets the state.
 */
public class IOSSwitchButton extends View implements View.OnClickListener {
    private static final int COLOR_ON = 0xFF4CD964;
    private static final int COLOR_OFF = 0xFFD9D9D9;
    private static final int COLOR_THUMB = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean checked;
    private OnSwitchListener switchListener;

    public IOSSwitchButton(Context context) {
        this(context, null);
    }

    public IOSSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IOSSwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(this);
    }

    public void setCheck(boolean check) {
        checked = check;
        invalidate();
    }

    public void setSwitchListener(OnSwitchListener listener) {
        switchListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The flip happens first, so the listener receives the new state: true right after turning
        // on.
        setCheck(!checked);
        if (switchListener != null) {
            switchListener.onSwitch(checked);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Default size is 50 by 30 dp, which resolveSize fits to what the parent allows; at
        // density 3 that is 150 by 90 pixels.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Half the height gives the track fully round ends.
        float radius = h / 2;
        paint.setColor(checked ? COLOR_ON : COLOR_OFF);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(COLOR_THUMB);
        // With height 90 and width 150: radius 45, inset 6, thumb radius 39, centred at x 105 when
        // on and 45 when off.
        float inset = h / 15;
        float cx = checked ? w - radius : radius;
        canvas.drawCircle(cx, radius, radius - inset, paint);
    }

    public interface OnSwitchListener {
        void onSwitch(boolean isOpen);
    }
}

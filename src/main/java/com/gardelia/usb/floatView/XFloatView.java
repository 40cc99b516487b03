/*
 * Manages a draggable overlay window. The constructor builds non-focusable window params anchored
 * at the top left, inflates and measures the clock layout, and places it 220 dp in from the right
 * edge. It then calls the subclass hooks initView and initHandler. attach and detach add or remove
 * the root view at most once each, using the attached flag. updatePosition pushes new coordinates
 * to the window manager, onTouch drags the window, and EdgeSnapTask animates the window to the top
 * edge over one second when it runs.
 */
package com.gardelia.usb.floatView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import com.talrarex.client.R;

public abstract class XFloatView implements View.OnTouchListener {
    private EdgeSnapTask snapTask;
    private Context context;
    private int statusBarHeight;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View rootView;
    private boolean attached;
    private TouchState touchState;
    private Handler handler;
    public XFloatView(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        params.format = PixelFormat.RGBA_8888;
        // The overlay never takes key focus, so the app underneath keeps keyboard and back-key
        // input.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Top-left gravity makes x and y plain offsets from the top-left corner, which
        // updatePosition and the drag maths depend on.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        this.layoutParams = params;
        Resources resources = Resources.getSystem();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // Falls back to 0 when the system dimension is not found; the height is subtracted from
        // raw Y so drag positions line up with window coordinates.
        this.statusBarHeight = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // layout resource of the floating view
        rootView=LayoutInflater.from(context).inflate(
                R.layout.clock_float_layout,null);
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        rootView.measure(w, h);
        rootView.setOnTouchListener(this);
        int width = this.context.getResources().getDisplayMetrics().widthPixels;
        int paddingPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220,
                this.context.getResources().getDisplayMetrics());

        // For example, on a screen 1080 px wide at density 3, 220 dp is 660 px, so x is 420.
        layoutParams.x = width - paddingPixels;
        layoutParams.y = 0;

        touchState = new TouchState();
        // The hooks run inside this constructor, before subclass field initializers; rootView is
        // already inflated here, so findView works inside initView.
        initView();
        initHandler();
        handler = new Handler();
        snapTask = new EdgeSnapTask();
    }

    protected abstract void initView();
    protected abstract void initHandler();

    /**
     * Interpolates linearly from the current window position to (x, y) over 1000 ms; for example,
     * going from y 300 to y 0, the window is at y 150 at fraction 0.5.
     */
    static void animateTo(XFloatView floatView, float x, float y) {
        WindowManager.LayoutParams lp = floatView.layoutParams;
        int startX = lp.x;
        int startY = lp.y;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {

            float fraction = (float) animation.getAnimatedValue();
            float transX = startX + (x - startX) * fraction;
            float transY = startY + (y - startY) * fraction;

            floatView.updatePosition((int) transX, (int) transY);
        });
        animator.start();
    }

    public void detach() {
        // The guards make repeated calls harmless: a view is only removed while attached.
        if (rootView != null && attached) {
            windowManager.removeView(rootView);
            attached = false;
        }
    }

    public <T extends View> T findView(int id) {
        // Returns null when there is no root view; the result is cast to whatever view type the
        // caller expects.
        return rootView != null ? rootView.findViewById(id) : null;
    }
    public WindowManager getWindowManager() {
        return windowManager;
    }
    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }
    public void attach() {
        if (rootView != null && layoutParams != null && !attached) {
            windowManager.addView(rootView, layoutParams);
            attached = true;
        }
    }
    /**
     * Goes through the window manager, so the root view has to be attached when this is called.
     */
    public void updatePosition(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.updateViewLayout(rootView, layoutParams);
    }
    int savedX;
    int savedY;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels any pending snap, so the window does not move while the
                // finger is down.
                handler.removeCallbacks(snapTask);
                // These are offsets of the finger inside the view, kept so that during a move the
                // window's corner is the raw position minus this offset.
                touchState.touchX = event.getX();
                touchState.touchY = event.getY();
                touchState.downRawX = event.getRawX();
                touchState.downRawY = event.getRawY() - statusBarHeight;
                break;
            case MotionEvent.ACTION_MOVE:
                touchState.rawX = event.getRawX();
                touchState.rawY = event.getRawY() - statusBarHeight;
                float windowX = touchState.rawX - touchState.touchX;
                float windowY = touchState.rawY - touchState.touchY;
                // For example, with the finger 30,20 px inside the view and a raw point of
                // 500,400, the window moves to 470,380.
                updatePosition((int) windowX, (int) windowY);
                break;
            case MotionEvent.ACTION_UP:
                // A release within 10 px of the press on both axes counts as a tap and not a drag.
                if (Math.abs(touchState.getDownRawX() - event.getRawX()) < 10 && Math.abs(touchState.getDownRawY() - (event.getRawY() - statusBarHeight)) < 10) {
                    // a tap without dragging is not handled
                }
                break;
        }
        // Consuming every event keeps the rest of the gesture (move and up) coming to this
        // listener.
        return true;
    }

    private class EdgeSnapTask implements Runnable {
        @Override
        public void run() {
            savedX = getLayoutParams().x;
            // Keeps the current x and sends y to 0, snapping the window to the top edge.
            savedY = 0;
            animateTo(XFloatView.this, savedX, savedY);
        }
    }

    public enum PositionType {
        LEFT, RIGHT, TOP, BOTTOM
    }


    /**
     * All values are in pixels, and the raw Y values already have the status bar height
     * subtracted.
     */
    public final class TouchState {
        //初始触点坐标
        private float touchX;
        private float touchY;

        //按下时原始坐标
        private float downRawX;
        private float downRawY;

        //手指移动时原始坐标
        private float rawX;
        private float rawY;

        public float getDownRawX() {
            return downRawX;
        }

        public float getDownRawY() {
            return downRawY;
        }
    }
}

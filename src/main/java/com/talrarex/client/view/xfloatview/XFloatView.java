package com.talrarex.client.view.xfloatview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Base for a draggable overlay window built from getLayoutId(). initFloatView and initListener run
 * inside this constructor. The window is added by show() and removed by clear().
 */
public abstract class XFloatView implements View.OnTouchListener {
    private final Context context;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final View rootView;
    private final int statusBarHeight;
    private boolean attached;

    // offset of the finger inside the view and raw position at press
    private float touchX;
    private float touchY;

    public XFloatView(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams = params;
        Resources resources = Resources.getSystem();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        rootView = LayoutInflater.from(context).inflate(getLayoutId(), null);
        rootView.setOnTouchListener(this);
        initFloatView();
        initListener();
    }

    protected abstract int getLayoutId();

    protected abstract void initFloatView();

    /**
     * True lets the user drag the window.
     */
    protected abstract boolean canMoveOrTouch();

    /**
     * True snaps the window to the nearer side edge when the finger lifts.
     */
    protected abstract boolean isAdsorbView();

    protected abstract void initListener();

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * Sets where the window appears; call before show().
     */
    public void initFloatViewPosition(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
    }

    /**
     * Adds the window once. Without the overlay grant nothing is shown.
     */
    public void show() {
        if (attached || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context))) {
            return;
        }
        windowManager.addView(rootView, layoutParams);
        attached = true;
    }

    /**
     * Moves the window; does nothing while it is not shown.
     */
    public void updateViewPosition(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        if (attached) {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    public void clear() {
        if (attached) {
            windowManager.removeView(rootView);
            attached = false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!canMoveOrTouch()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // the grabbed point stays under the finger
                updateViewPosition((int) (event.getRawX() - touchX), (int) (event.getRawY() - statusBarHeight - touchY));
                break;
            case MotionEvent.ACTION_UP:
                if (isAdsorbView()) {
                    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                    int x = event.getRawX() < screenWidth / 2f ? 0 : screenWidth - rootView.getWidth();
                    updateViewPosition(x, layoutParams.y);
                }
                break;
            default:
                break;
        }
        return true;
    }
}

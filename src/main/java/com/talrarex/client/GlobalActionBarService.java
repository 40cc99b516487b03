package com.talrarex.client;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import com.talrarex.client.entity.Event;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Lets the receiver operate the phone while it mirrors: the touches it sends (tag "handleEvent",
 * action 0 down, 2 move, 1 up) are replayed as one gesture stroke once the finger lifts.
 */
public class GlobalActionBarService extends AccessibilityService {
    private Path path;
    private long downTime;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscriber(tag = "handleEvent")
    public void handleEvent(Event event) {
        float x = Math.max(0, event.getX());
        float y = Math.max(0, event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path = new Path();
                path.moveTo(x, y);
                downTime = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                if (path != null) {
                    path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (path != null) {
                    path.lineTo(x, y);
                    long duration = Math.min(Math.max(1, SystemClock.uptimeMillis() - downTime),
                            GestureDescription.getMaxGestureDuration());
                    GestureDescription gesture = new GestureDescription.Builder()
                            .addStroke(new GestureDescription.StrokeDescription(path, 0, duration))
                            .build();
                    dispatchGesture(gesture, null, null);
                    path = null;
                }
                break;
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}

/*
 * Turns horizontal drags on ImageShowActivity's large image into photo steps. ACTION_DOWN records
 * the start X. Each ACTION_MOVE farther than touchSlop from it schedules, through swipeHandler,
 * showNextImage for a leftward drag or showPreviousImage for a rightward one. Every event returns
 * true, so the image view consumes the whole gesture.
 */
package com.gardelia.dlna.activity.photo;

import android.view.MotionEvent;
import android.view.View;

class ImageShowTouchListener implements View.OnTouchListener {
    final ImageShowActivity activity;

    ImageShowTouchListener(ImageShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activity.touchDownX = motionEvent.getX();
                return true;
            case MotionEvent.ACTION_UP:
            default:
                return true;
            case MotionEvent.ACTION_MOVE:
                // Each qualifying move cancels the step queued by the previous one and posts a new
                // one 50 ms later, so the step runs only once such moves stop arriving for 50 ms.
                // With touchDownX 500 and touchSlop 72, moving to 400 gives 100 > 72 and schedules
                // the next photo.
                if (activity.touchDownX - motionEvent.getX() > activity.touchSlop) {
                    activity.swipeHandler.removeCallbacksAndMessages(null);
                    activity.swipeHandler.postDelayed(() -> {
                        ImageShowActivity.showNextImage(activity);
                    }, 50);
                    return true;
                } else if (motionEvent.getX() - activity.touchDownX > activity.touchSlop) {
                    activity.swipeHandler.removeCallbacksAndMessages(null);
                    activity.swipeHandler.postDelayed(() -> {
                        ImageShowActivity.showPreviousImage(activity);
                    }, 50L);
                    return true;
                }
                return true;
        }
    }
}

/*
 * Turns the share-code field's right-hand compound drawable into a clear button. When a finger
 * lifts over that drawable while the field holds non-blank text, the field is emptied and the
 * event is consumed. Any other lift clears the view's focus and lets the event pass on.
 */
package com.talrarex.client.activity;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

class ClearTextTouchListener implements View.OnTouchListener {
    final ScreenMainActivity activity;
    ClearTextTouchListener(ScreenMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (activity.etShareCode.getText().toString().trim().length() > 0) {
                Drawable drawableRight = activity.etShareCode.getCompoundDrawables()[2];
                // The hit zone starts one drawable width left of the right padding. For example,
                // width 400, padding 20 and drawable 32 give x >= 348.
                if (event.getX() >= (activity.etShareCode.getWidth() - activity.etShareCode.getPaddingRight() - drawableRight.getIntrinsicWidth())) {
                    activity.etShareCode.setText("");
                    return true;
                }
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.clearFocus();
        }
        return false;
    }
}

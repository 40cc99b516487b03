/*
 * When run, hides AirKeyboardActivity's cursor image by setting it to GONE.
 */
package com.talrarex.client.aircontroller.activity;

import android.view.View;

class HideViewRunnable implements Runnable {

    final AirKeyboardActivity activity;

    HideViewRunnable(AirKeyboardActivity airKeyboardActivity) {
        activity = airKeyboardActivity;
    }

    @Override
    public void run() {
        activity.cursorImage.setVisibility(View.GONE);
    }
}

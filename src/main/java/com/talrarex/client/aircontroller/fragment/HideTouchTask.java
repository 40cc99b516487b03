/*
 * Runnable that hides a TouchPadFragment's marker view; showCursor posts it 60 ms after each
 * touch.
 */
package com.talrarex.client.aircontroller.fragment;

import android.view.View;

class HideTouchTask implements Runnable {
    final TouchPadFragment owner;

    HideTouchTask(TouchPadFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.cursorView.setVisibility(View.GONE);
    }
}

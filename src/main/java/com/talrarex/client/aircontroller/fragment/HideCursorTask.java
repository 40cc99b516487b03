/*
 * Runnable that hides a CursorFragment's cursor view; showCursor posts it 60 ms after each touch
 * update.
 */
package com.talrarex.client.aircontroller.fragment;

import android.view.View;

class HideCursorTask implements Runnable {
    final CursorFragment owner;

    HideCursorTask(CursorFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.cursorView.setVisibility(View.GONE);
    }
}

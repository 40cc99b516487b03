/*
 * Finds the long-pressed card's adapter position through the pressed view's parent, toggles that
 * card's pick, and hands the position to the activity's drag-select touch listener as the start of
 * a sweep.
 */
package com.gardelia.dlna.activity.photo;

import android.view.View;

/**
 * A long press toggles the card and starts a drag selection from it.
 */
class PhotoLongClickListener implements View.OnLongClickListener {
    final PhotoContentActivity activity;

    PhotoLongClickListener(PhotoContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {
        int position = activity.contentList.getChildAdapterPosition((View) view.getParent());
        if (position < 0) {
            // Returning false leaves the long press unconsumed when the card has no position.
            return false;
        }
        PhotoContentActivity.toggleSelection(activity, position);
        // The start card is toggled here, and the drag then toggles only the cards it enters or
        // leaves.
        activity.itemTouchListener.startDrag(position);
        return true;
    }
}

/*
 * Intercepts every touch while a drag is active, maps the finger to an adapter position on each
 * move, and reports only the positions whose inclusion changed. start is the anchor from
 * startDrag, end is the last finger position, and a lift or cancel ends the drag. The listener
 * gets toggles rather than states, so it must flip each reported position.
 */
package com.gardelia.dlna.activity.photo.widget;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * After startDrag(position) (a long press), sliding the finger over the grid reports each position
 * whose coverage changed, so the range from the start to the finger follows the finger.
 */
public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {
    private OnSelectListener selectListener;
    private boolean active;
    private int start;
    private int end;

    public void setSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * A long press off any card gives NO_POSITION and leaves the listener inactive; the anchor
     * card itself is never reported.
     */
    public void startDrag(int position) {
        active = position != RecyclerView.NO_POSITION;
        start = end = position;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returning true while active routes the rest of the gesture to onTouchEvent instead of
        // letting the grid scroll.
        return active;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!active) {
            return;
        }
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            int position = child == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(child);
            // Moves over gaps or within the same card are ignored, so a card is reported once per
            // crossing.
            if (position != RecyclerView.NO_POSITION && position != end) {
                // Positions covered by exactly one of the old and the new range change state.
                int oldLow = Math.min(start, end), oldHigh = Math.max(start, end);
                int newLow = Math.min(start, position), newHigh = Math.max(start, position);
                end = position;
                if (selectListener != null) {
                    // Example: start 3, end 5, finger on 1: old 3..5, new 1..3, and the loop over
                    // 1..5 reports 1, 2, 4 and 5, while 3 lies in both.
                    for (int i = Math.min(oldLow, newLow); i <= Math.max(oldHigh, newHigh); i++) {
                        if ((i >= oldLow && i <= oldHigh) != (i >= newLow && i <= newHigh)) {
                            selectListener.onSelectChange(i);
                        }
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Only the end of the gesture clears the flag; start and end keep their values until
            // the next startDrag.
            active = false;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnSelectListener {
        void onSelectChange(int position);
    }
}

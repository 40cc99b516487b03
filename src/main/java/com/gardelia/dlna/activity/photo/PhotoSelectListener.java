package com.gardelia.dlna.activity.photo;

import com.gardelia.dlna.activity.photo.widget.DragSelectTouchListener;

/**
 * Each card the drag selection enters or leaves is toggled.
 */
class PhotoSelectListener implements DragSelectTouchListener.OnSelectListener {
    final PhotoContentActivity activity;

    PhotoSelectListener(PhotoContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectChange(int position) {
        PhotoContentActivity.toggleSelection(activity, position);
    }
}

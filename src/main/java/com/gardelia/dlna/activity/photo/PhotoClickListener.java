/*
 * Finds the tapped card's adapter position through the tapped view's parent, which must be a
 * direct child of the list, and toggles that card's pick.
 */
package com.gardelia.dlna.activity.photo;

import android.view.View;

/**
 * A tap on a card's media_object toggles that card's pick.
 */
class PhotoClickListener implements View.OnClickListener {
    final PhotoContentActivity activity;

    PhotoClickListener(PhotoContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        int position = activity.contentList.getChildAdapterPosition((View) view.getParent());
        // A parent with no bound position gives -1, and the tap is then ignored.
        if (position >= 0) {
            PhotoContentActivity.toggleSelection(activity, position);
        }
    }
}

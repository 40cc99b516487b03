package com.gardelia.dlna.activity.photo;

import com.gardelia.dlna.activity.photo.bean.FolderGroup;
import com.gardelia.dlna.activity.photo.widget.CategoryPopup;

/**
 * A folder picked in the category popup is shown in the grid.
 */
class FolderClickListener implements CategoryPopup.OnFolderClickListener {
    final PhotoContentActivity activity;

    FolderClickListener(PhotoContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFolderClick(FolderGroup group) {
        PhotoContentActivity.showFolder(activity, group);
    }
}

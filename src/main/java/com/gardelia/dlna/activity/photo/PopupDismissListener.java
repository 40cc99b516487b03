package com.gardelia.dlna.activity.photo;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Closing the category popup hides the dimmed background behind it.
 */
class PopupDismissListener implements PopupWindow.OnDismissListener {
    final PhotoContentActivity activity;

    PopupDismissListener(PhotoContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        activity.popupBackground.setVisibility(View.GONE);
    }
}

/*
 * Handles a tap on a thumbnail in ImageShowActivity's strip by jumping straight to that photo. It
 * selects the thumbnail, updates the page indicator, stops any running slideshow and resets its
 * toggle. It then sets currentPosition and playUri and calls showImage to load the photo and send
 * it to the renderer.
 */
package com.gardelia.dlna.activity.photo;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.talrarex.client.R;

import app.dlna.MediaSelection;

class ImageShowItemClickListener implements OnItemClickListener {
    final ImageShowActivity activity;

    ImageShowItemClickListener(ImageShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        activity.thumbnailAdapter.setSelectedPosition(position);
        activity.thumbnailAdapter.notifyDataSetChanged();
        activity.pageIndicator.setText((position + 1)
                + "/" + MediaSelection.photoItems.size());
        activity.isSlideshowPlaying = false;
        activity.slideshowToggle.setText(R.string.auto_play);
        Drawable icon = activity.getResources().getDrawable(R.drawable.ico_play_cur);
        activity.slideshowToggle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        activity.slideshowHandler.removeCallbacksAndMessages(null);
        activity.currentPosition = position;
        // position is an adapter index and equals the index in MediaSelection.photoItems, because
        // the strip was filled from that list. With an empty URI the selection moves but the image
        // does not.
        activity.playUri = MediaSelection.photoItems.get(activity.currentPosition)
                .getDidlObject().getFirstResource().getValue();
        if (!TextUtils.isEmpty(activity.playUri)) {
            activity.showImage(activity.playUri);
        }

    }
}

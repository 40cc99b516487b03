/*
 * Handles a tap on a video card: it redraws the cards involved and sets the play button's state
 * from the adapter's current selection.
 */
package com.gardelia.dlna.activity;

import android.view.View;

import com.talrarex.client.R;

import app.media.adapter.VideoAdapter;
import app.dlna.core.model.DlnaItem;

import java.util.ArrayList;

class VideoItemClickListener implements VideoAdapter.OnItemClickListener {
    final VideoContentActivity activity;

    VideoItemClickListener(VideoContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(View v, int position, ArrayList<DlnaItem> mediaList) {
        activity.adapter.notifyItemChanged(position);
        // When the adapter reports a selected position of 0 or more, the button is enabled with
        // bga; otherwise it turns grey and can't be clicked.
        if (activity.adapter.getSelectedPosition() >= 0) {
            activity.playButton.setBackgroundResource(R.drawable.bga);
            activity.playButton.setClickable(true);
        } else {
            activity.playButton.setBackgroundResource(R.drawable.bgw);
            activity.playButton.setClickable(false);
        }
        // The old pressed position is read before setPressedPosition overwrites it, so the card
        // that was pressed before is redrawn as well.
        activity.adapter.notifyItemChanged(activity.adapter.getPressedPosition());
        activity.adapter.setPressedPosition(position);
    }
}

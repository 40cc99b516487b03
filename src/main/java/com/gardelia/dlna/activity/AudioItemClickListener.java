/*
 * Records the tapped track's position in MediaSelection.audioIndex and enables the audio screen's
 * play button with the bga background.
 */
package com.gardelia.dlna.activity;

import android.view.View;

import com.talrarex.client.R;

import app.dlna.MediaSelection;
import app.media.adapter.SingleSelectAdapter;
import app.dlna.core.model.DlnaItem;

import java.util.ArrayList;

class AudioItemClickListener implements SingleSelectAdapter.SingleSelectListener {
    final AudioContentActivity activity;

    AudioItemClickListener(AudioContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(View v, int position, ArrayList<DlnaItem> mediaList) {
        if (null != activity.adapter) {
            // Redraws every row so the selection state of each row is shown again.
            activity.adapter.notifyDataSetChanged();
        }
        MediaSelection.audioIndex = position;
        activity.playButton.setBackgroundResource(R.drawable.bga);
        activity.playButton.setClickable(true);
    }
}

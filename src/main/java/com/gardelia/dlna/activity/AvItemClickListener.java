/*
 * Handles a tap on AVActivity's playlist. It redraws the list, makes the tapped position the
 * current audio index, resets the progress display and plays that track.
 */
package com.gardelia.dlna.activity;

import android.annotation.SuppressLint;
import android.view.View;

import app.dlna.MediaSelection;
import app.media.adapter.SingleSelectAdapter;
import app.dlna.core.model.DlnaItem;

import java.util.ArrayList;

class AvItemClickListener implements SingleSelectAdapter.SingleSelectListener {
    final AVActivity activity;

    AvItemClickListener(AVActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onItemClick(View v, int position, ArrayList<DlnaItem> mediaList) {
        if (null != activity.playlistAdapter) {
            activity.playlistAdapter.notifyDataSetChanged();
        }
        // audioIndex must be set first, because playTrack is given the entry at that index in the
        // adapter's list.
        MediaSelection.audioIndex = position;
        AVActivity.resetProgressUi(activity);
        activity.playTrack(mediaList.get(MediaSelection.audioIndex));
    }
}

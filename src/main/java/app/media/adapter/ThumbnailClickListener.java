/*
 * Click handler for one ThumbnailAdapter row: it stores that row's position as the selection and
 * passes the view, position and item list to the adapter's listener when one is set.
 */
package app.media.adapter;

import android.annotation.SuppressLint;
import android.view.View;

class ThumbnailClickListener implements View.OnClickListener {
    final ThumbnailAdapter adapter;
    final int position;

    ThumbnailClickListener(final ThumbnailAdapter adapter, final int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @SuppressLint({"NotifyDataSetChanged"})
    @Override
    public void onClick(final View view) {
        // Nothing is redrawn here; the highlight moves once rows are rebound.
        this.adapter.setSelectedPosition(this.position);
        if (this.adapter.listener != null) {
            this.adapter.listener.onItemClick(view, this.position, this.adapter.items);
        }
    }
}

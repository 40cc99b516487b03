/*
 * Click handler for one VideoAdapter row's container, with the same toggle as the play-icon
 * handler: the selected row clears to -1, any other row becomes selected, and then the listener,
 * if set, is told.
 */
package app.media.adapter;

import android.view.View;

class ImageToggleListener implements View.OnClickListener {
    final VideoAdapter adapter;
    final int position;

    ImageToggleListener(final VideoAdapter adapter, final int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(final View view) {
        if (this.adapter.getSelectedPosition() == this.position) {
            this.adapter.setSelectedPosition(-1);
        } else {
            this.adapter.setSelectedPosition(this.position);
        }
        if (this.adapter.listener != null) {
            this.adapter.listener.onItemClick(view, this.position, this.adapter.items);
        }
    }
}

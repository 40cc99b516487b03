/*
 * Click handler for one VideoAdapter row's play icon. Tapping the selected row clears the
 * selection to -1, tapping any other row selects it, and in both cases the adapter's listener, if
 * set, receives the click.
 */
package app.media.adapter;

import android.view.View;

class CheckToggleListener implements View.OnClickListener {
    final VideoAdapter adapter;
    final int position;

    CheckToggleListener(final VideoAdapter adapter, final int position) {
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

/*
 * Click handler for one text row of StringListAdapter. On a tap it passes the row position
 * captured at bind time and the adapter's whole item list to the adapter's listener, if one is
 * set.
 */
package com.talrarex.client.adapter;

import android.view.View;

class StringItemClickListener implements View.OnClickListener {
    final StringListAdapter adapter;
    final int position;

    StringItemClickListener(StringListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (adapter.listener != null) {
            adapter.listener.onItemClick(view, this.position, adapter.items);
        }
    }
}

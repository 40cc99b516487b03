/*
 * Click handler made for each bound service row. It holds that row's NsdServiceInfo and, on a tap,
 * passes it with the clicked view to the adapter's listener; when no listener is set it does
 * nothing.
 */
package com.talrarex.client.adapter;

import android.net.nsd.NsdServiceInfo;
import android.view.View;

class NsdServiceClickListener implements View.OnClickListener {
    final NsdServiceAdapter adapter;
    final NsdServiceInfo serviceInfo;

    NsdServiceClickListener(NsdServiceAdapter nsdServiceAdapter, NsdServiceInfo nsdServiceInfo) {
        this.adapter = nsdServiceAdapter;
        this.serviceInfo = nsdServiceInfo;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (adapter.listener != null) {
            adapter.listener.onServiceClick(view, this.serviceInfo);
        }
    }
}

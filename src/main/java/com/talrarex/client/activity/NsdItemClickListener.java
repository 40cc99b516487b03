/*
 * Handles taps on discovered network services in ScreenMainActivity. When Wi-Fi is enabled, the
 * tapped service is passed to resolveNsdService with true. Otherwise a toast asks for the LAN and
 * the Wi-Fi settings screen opens.
 */
package com.talrarex.client.activity;

import android.content.Intent;
import android.net.nsd.NsdServiceInfo;
import android.provider.Settings;
import android.view.View;

import com.blankj.utilcode.util.NetworkUtils;
import com.talrarex.client.R;
import com.talrarex.client.adapter.NsdServiceAdapter;
import com.talrarex.client.view.toast.ToastCustom;

class NsdItemClickListener implements NsdServiceAdapter.OnServiceClickListener{
    final ScreenMainActivity activity;
    NsdItemClickListener(ScreenMainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onServiceClick(View view, NsdServiceInfo serviceInfo) {
        if(NetworkUtils.getWifiEnabled()) {
            activity.resolveNsdService(serviceInfo, true);
        } else {
            ToastCustom.showToast(activity, activity.getString(R.string.lan_tips));
            // Nothing resolves the service after the user comes back from settings, so the item
            // has to be tapped again.
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }

    }
}

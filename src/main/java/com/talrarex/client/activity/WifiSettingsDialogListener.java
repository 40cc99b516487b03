/*
 * Confirming the switch-Wi-Fi dialog opens the system Wi-Fi settings screen with request code 106,
 * so its result returns to the activity under that code; declining does nothing.
 */
package com.talrarex.client.activity;

import android.content.Intent;

import com.talrarex.client.view.dialog.SwitchWifiDialog;

class WifiSettingsDialogListener implements SwitchWifiDialog.OnClickBottomListener {
    final ScreenMainActivity activity;
    WifiSettingsDialogListener(ScreenMainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onPositiveClick() {
        activity.startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 106);
    }

    @Override
    public void onNegativeClick() {

    }
}

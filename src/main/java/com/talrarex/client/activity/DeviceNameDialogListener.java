/*
 * Saves the name confirmed in the device-name dialog both to shared preferences under
 * "DEVICE_NAME" and to the static Constant.deviceName, so readers of either see it; cancelling
 * changes nothing.
 */
package com.talrarex.client.activity;

import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.view.dialog.DeviceNameInputDialog;

class DeviceNameDialogListener implements DeviceNameInputDialog.OnClickBottomListener {

    DeviceNameDialogListener(SettingActivity activity) {

    }
    @Override
    public void onPositiveClick(String content) {
        SharedPreferencesUtil.putData("DEVICE_NAME", content);
        Constant.deviceName = content;

    }

    @Override
    public void onNegativeClick() {

    }
}

package com.talrarex.client.activity;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.talrarex.client.view.dialog.PermissionRequestDialog;

/**
 * Confirm opens the app's details page in the system settings, where a permission that was denied
 * for good can still be granted.
 */
class PermissionRequestListener implements PermissionRequestDialog.OnClickBottomListener {
    final ScreenMainActivity activity;

    PermissionRequestListener(ScreenMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNegativeClick() {
    }

    @Override
    public void onPositiveClick() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}

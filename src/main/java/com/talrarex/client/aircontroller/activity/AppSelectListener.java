/*
 * Handles item taps in AirAppActivity's app list. When keyId is -1, the chosen app's package is
 * opened on the remote device. Otherwise, if shouldReturn is set, the app is serialized to JSON
 * with the keyId as the activity result and the activity closes. In any other case the tap is
 * ignored.
 */
package com.talrarex.client.aircontroller.activity;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.talrarex.client.entity.AppInfo;
import com.talrarex.client.aircontroller.TouchServerHolder;
import com.talrarex.client.aircontroller.adapter.AppListAdapter;

class AppSelectListener implements AppListAdapter.OnItemClickListener {

    final AirAppActivity activity;


    AppSelectListener(AirAppActivity airAppActivity) {
        activity = airAppActivity;
    }

    @Override
    public void onItemClick(AppInfo data, int index) {
        if (activity.keyId == -1) {
            if (TouchServerHolder.getServer() != null) {
                TouchServerHolder.getServer().openRemoteApp(data.getPackageName());
            }
        } else if (!activity.shouldReturn) {
            return;
        } else {
            Intent intent = new Intent();
            intent.putExtra("app", new Gson().toJson(data));
            intent.putExtra("keyId", activity.keyId);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }
}

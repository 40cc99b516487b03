/*
 * Shows a scan-kit camera view that reads a QR or Data Matrix code and returns the first decoded
 * text to the caller as SCAN_RESULT with RESULT_OK. onCreate also stores the current Wi-Fi SSID in
 * Constant.SSID, which NfcScanActivity later writes to tags, and shows the network name. The
 * lifecycle overrides pass each Activity callback on to scanView, so scanView must be built in
 * onCreate before any of them run.
 */
package com.talrarex.client.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScanBase;
import com.talrarex.client.R;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.utils.WifiUtils;

public class ScanCodeActivity extends AppCompatActivity {

    private RemoteView scanView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code);

        FrameLayout frameLayout = findViewById(R.id.rim);
        float density = getResources().getDisplayMetrics().density;
        int mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        int mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        Rect rect = new Rect();

        // This is a 300dp square centred on the screen. For example, density 3 on a 1080x2340
        // screen gives size 900, left 90, right 990, top 720 and bottom 1620.
        int scanFrameSize = (int) (300 * density);
        rect.left = mScreenWidth / 2 - scanFrameSize / 2;
        rect.right = mScreenWidth / 2 + scanFrameSize / 2;
        rect.top = mScreenHeight / 2 - scanFrameSize / 2;
        rect.bottom = mScreenHeight / 2 + scanFrameSize / 2;

        scanView = new RemoteView.Builder().setContext(this).setBoundingBox(rect).setContinuouslyScan(false)
                .setFormat(HmsScanBase.QRCODE_SCAN_TYPE, HmsScanBase.DATAMATRIX_SCAN_TYPE).build();
        scanView.onCreate(savedInstanceState);
        scanView.setOnResultCallback(result -> {
            //check result
            if (result != null && result.length != 0) {
                for(HmsScanBase hmsScanBase : result) {
                    Log.d("ScanCodeActivity", "OnResultCallback: value = "+hmsScanBase.getOriginalValue());
                }
                Intent intent = new Intent();
                intent.putExtra("SCAN_RESULT", result[0].getOriginalValue());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.addView(scanView, params);
        TextView tips = findViewById(R.id.tv_receiver_devices_tips);
        tips.setVisibility(View.GONE);
        ImageView ivTips = findViewById(R.id.iv_arrow_tips);
        ivTips.setVisibility(View.GONE);
        TextView tvLanName = findViewById(R.id.tv_lan_name);
        // The SSID is stored as returned, quotes included. Quotes are stripped only for display,
        // so "\"Office\"" shows as Office.
        Constant.SSID = WifiUtils.getWifiSsid(this);
        if(TextUtils.isEmpty(Constant.SSID)) {
            tvLanName.setText(getString(R.string.not_connected_to_wifi));
        } else {
            tvLanName.setText(getString(R.string.current_network) + Constant.SSID.replace("\"",""));
        }
    }


    public void onClick(View v) {
        int id = v.getId();
        // Closing here sets no result, so the caller receives RESULT_CANCELED.
        if (id == R.id.back || id == R.id.iv_close) {
            finish();
            return;
        }
    }

    /**
     * scanView is torn down after the Activity's own onDestroy.
     */
    protected  void onDestroy() {
        super.onDestroy();
        scanView.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        scanView.onPause();
    }

    protected void onResume() {
        super.onResume();
        scanView.onResume();
    }

    protected void onStart() {
        super.onStart();
        scanView.onStart();
    }

    protected void onStop() {
        super.onStop();
        scanView.onStop();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs each time the window regains focus, not only the first time.
        if (hasFocus) {
            getWindow().getDecorView().setFitsSystemWindows(true);
        }
    }
}

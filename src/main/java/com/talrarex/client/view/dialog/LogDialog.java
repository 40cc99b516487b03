/*
 * Shows a centered popup of diagnostic details: the stored device name, the device IP address, the
 * current Wi-Fi name, fixed firmware and app version strings, Android build data and screen size.
 * Everything is filled once in initView when the popup is created, and the close icon only
 * dismisses it.
 */
package com.talrarex.client.view.dialog;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.talrarex.client.R;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.utils.IpAddressUtils;
import com.talrarex.client.utils.WifiUtils;

public class LogDialog extends CenterPopupView implements View.OnClickListener {
    private Context context;
    private static final String TAG = LogDialog.class.getSimpleName();


    public LogDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 初始化控件
     */
    private void initView() {
        findViewById(R.id.image_close).setOnClickListener(this);
        // Reads the DEVICE_NAME entry, passing Constant.deviceName as the second argument, and
        // casts the result to String.
        String deviceName = (String) SharedPreferencesUtil.getData("DEVICE_NAME", Constant.deviceName);
        TextView tvDeviceName = findViewById(R.id.tv_device_name);
        tvDeviceName.setText(deviceName);

        TextView tvIpaddress = findViewById(R.id.tv_ipaddress);
        tvIpaddress.setText(IpAddressUtils.getIpAddress().getHostAddress());

        // 获取当前wifi
        if (TextUtils.isEmpty(Constant.SSID = WifiUtils.getWifiSsid(getContext()))) {
            TextView tvWifiName = findViewById(R.id.tv_wifi_name);
            tvWifiName.setText("unknown");
        } else {
            TextView tvWifiName = findViewById(R.id.tv_wifi_name);
            tvWifiName.setText(Constant.SSID.replace("\"", ""));
        }
        // 版本信息
        TextView tv_firmware_version = findViewById(R.id.tv_firmware_version);
        tv_firmware_version.setText("langorelease");

        TextView tv_app_version = findViewById(R.id.tv_app_version);
        tv_app_version.setText("2.10.1.200");

        // 手机信息
        TextView tv_mobile_information = findViewById(R.id.tv_mobile_information);
        // Joins the API level, release name and build fingerprint with a full-width semicolon.
        tv_mobile_information.setText(Build.VERSION.SDK_INT + "；" + Build.VERSION.RELEASE + "；" + Build.FINGERPRINT);

        // 屏幕信息
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        mDisplay.getMetrics(mDisplayMetrics);
        int mScreenWidth = mDisplayMetrics.widthPixels;
        int mScreenHeight = mDisplayMetrics.heightPixels;
        TextView tv_size_of_screen = findViewById(R.id.tv_size_of_screen);
        // Shows the raw pixel width and height, then the density scale, for example 1080 *
        // 2340；2.75.
        tv_size_of_screen.setText(mScreenWidth + " * " + mScreenHeight + "；" + getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.image_close:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // initView looks up views in the layout from getImplLayoutId, so it has to run after
        // super.onCreate.
        initView();
    }


    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_log;
    }

}

/*
 * Shows a centered popup about a Wi-Fi network, labelled with the SSID given to the constructor,
 * with negative and positive buttons. Each button calls the matching listener method and then
 * dismisses; with no listener set, taps do nothing and the popup stays open.
 */
package com.talrarex.client.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.talrarex.client.R;

public class SwitchWifiDialog extends CenterPopupView implements View.OnClickListener {
    private String ssid;
    /**
     * Public and also settable through the chained setter; it is read at tap time, so it may be
     * set after the popup is shown.
     */
    public OnClickBottomListener onClickBottomListener;

    public SwitchWifiDialog(Context context, String ssid) {
        super(context);
        this.ssid = ssid;
    }

    /**
     * 初始化控件
     */
    private void initView() {
        findViewById(R.id.tv_negative_button).setOnClickListener(this);
        findViewById(R.id.tv_positive_button).setOnClickListener(this);
        TextView tvWifiName = findViewById(R.id.tv_switch_wifi_name);
        // String concatenation shows a null ssid as WI-FI: null.
        tvWifiName.setText("WI-FI: " + ssid);
    }

    @Override
    public void onClick(View view) {

        // The listener is called before dismiss, so it runs while the popup is still showing.
        switch (view.getId()) {
            case R.id.tv_negative_button:
                if (onClickBottomListener != null) {
                    onClickBottomListener.onNegativeClick();
                    dismiss();
                }
                break;
            case R.id.tv_positive_button:
                if (onClickBottomListener != null) {
                    onClickBottomListener.onPositiveClick();
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initView();
    }

    public SwitchWifiDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_switch_wifi;
    }

    public interface OnClickBottomListener {
        void onNegativeClick();

        void onPositiveClick();
    }
}

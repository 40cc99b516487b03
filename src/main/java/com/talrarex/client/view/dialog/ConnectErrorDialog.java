/*
 * Shows a centred popup whose content comes from getImplLayoutId; onCreate wires the confirm
 * button, and tapping it dismisses the popup.
 */
package com.talrarex.client.view.dialog;

import android.content.Context;
import android.view.View;

import com.lxj.xpopup.core.CenterPopupView;
import com.talrarex.client.R;

/**
 * Popup telling that the connection to the receiver failed.
 */
public class ConnectErrorDialog extends CenterPopupView implements View.OnClickListener {

    public ConnectErrorDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // This dialog is the button's only listener, and onClick dismisses whatever view was
        // tapped.
        findViewById(R.id.tv_connect_error_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_connect_error;
    }
}

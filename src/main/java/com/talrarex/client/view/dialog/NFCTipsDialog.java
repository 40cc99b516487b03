/*
 * Shows a tip dialog with cancel and confirm buttons that a tap outside cannot close. Each button
 * only forwards to the listener, which must dismiss the dialog itself; with no listener set, taps
 * do nothing.
 */
package com.talrarex.client.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrarex.client.R;

public class NFCTipsDialog extends Dialog {
    /**
     * The click handlers read this at tap time, so it may be set before or after show.
     */
    private OnClickBottomListener onClickBottomListener;
    private TextView tvTitle;
    private TextView tvCancel;
    private TextView tvConfirm;


    public NFCTipsDialog(Context context) {
        super(context, R.style.ActionSheetDialogStyle);
    }

    private void initEvent() {
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onPositiveClick();
                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onNegativeClick();
                }
            }
        });
    }

    private void initView() {
        tvCancel = findViewById(R.id.tv_cancel);
        tvConfirm = findViewById(R.id.tv_confirm);
        tvTitle = findViewById(R.id.tv_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_nfc_tips);
        setCanceledOnTouchOutside(false);
        // initView must run before initEvent, which attaches handlers to the views it finds.
        initView();
        initEvent();
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public NFCTipsDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public interface OnClickBottomListener {
        void onNegativeClick();

        void onPositiveClick();
    }

}

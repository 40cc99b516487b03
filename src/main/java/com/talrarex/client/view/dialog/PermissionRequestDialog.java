/*
 * Shows a centered popup with a message and close and confirm controls, built with its listener
 * passed to the constructor. Either control calls the matching listener method and then dismisses
 * the popup.
 */
package com.talrarex.client.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.talrarex.client.R;

public class PermissionRequestDialog extends CenterPopupView implements View.OnClickListener {
    private String message;
    /**
     * Public, so it can be replaced after construction; when it is null, neither control reacts
     * and the popup stays open.
     */
    public OnClickBottomListener onClickBottomListener;

    public PermissionRequestDialog(Context context, String message, OnClickBottomListener onClickBottomListener) {
        super(context);
        this.message = message;
        this.onClickBottomListener = onClickBottomListener;
    }

    /**
     * 初始化控件
     */
    private void initView() {
        findViewById(R.id.iv_permission_close).setOnClickListener(this);
        TextView textView = findViewById(R.id.tv_msg);
        // The message is applied once, at creation, so changing the field afterwards does not
        // update the text.
        textView.setText(message);
        findViewById(R.id.tv_permission_define).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // The listener runs before dismiss, so it sees the popup still showing.
        switch (view.getId()) {
            case R.id.iv_permission_close:
                if (onClickBottomListener != null) {
                    onClickBottomListener.onNegativeClick();
                    dismiss();
                }
                break;
            case R.id.tv_permission_define:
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


    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_permission_request;
    }

    public interface OnClickBottomListener {
        void onNegativeClick();

        void onPositiveClick();
    }
}

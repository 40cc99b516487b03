/*
 * Shows a one-button notice whose message, button text and outside-tap behaviour are fixed at
 * construction. Tapping the button calls the confirm callback, if there is one, and then always
 * dismisses.
 */
package com.talrarex.client.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.talrarex.client.R;

public class RequestDialog extends Dialog {
    private Context context;

    private String message;
    private OnConfirm confirm;
    private boolean cancelTouch;
    private String button;

    public RequestDialog(Context context, boolean cancelTouch, String message, String button, OnConfirm confirm) {
        super(context, R.style.ActionSheetDialogStyle);
        this.cancelTouch = cancelTouch;
        this.message = message;
        this.button = button;
        this.context = context;
        this.confirm = confirm;

    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The message and button texts are applied only here, during the first show, so later
        // changes to the fields would not appear.
        setContentView(R.layout.dialog_request_view);
        // When cancelTouch is true, a tap outside closes the dialog without calling confirm.
        setCanceledOnTouchOutside(cancelTouch);

        ((TextView) findViewById(R.id.message)).setText(message);
        ((TextView) findViewById(R.id.btn)).setText(button);

        findViewById(R.id.btn).setOnClickListener(view -> {
            if (confirm != null) {
                confirm.onConfirm();
            }
            // This runs after the callback, so the callback sees the dialog still showing.
            RequestDialog.this.dismiss();
        });

    }

    @Override
    public void show() {
        super.show();
    }

    public interface OnConfirm {
        void onConfirm();
    }
}

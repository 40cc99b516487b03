/*
 * Shows a name-editing dialog with a title, a text field, and cancel and confirm buttons. The
 * setters only store values and return the dialog for chaining. refreshView copies those values
 * into the views, once from onCreate during the first show() and again at the end of every show().
 * Button taps go to the listener, which must dismiss the dialog itself, and the edited text is
 * read back through getContent.
 */
package com.talrarex.client.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrarex.client.R;

public class ChangeNameDialog extends Dialog {
    private String cancelText;
    private String confirmText;
    private OnClickBottomListener onClickBottomListener;
    private String title;
    private String content;
    private EditText etContent;
    private TextView tvTitle;
    private TextView tvCancel;
    private TextView tvConfirm;


    public ChangeNameDialog(Context context) {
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
        etContent = findViewById(R.id.et_content);
        tvCancel = findViewById(R.id.tv_cancel);
        tvConfirm = findViewById(R.id.tv_confirm);
        tvTitle = findViewById(R.id.tv_title);
    }

    /**
     * Each non-empty value replaces the layout's text, while an empty or null value leaves the
     * layout text as it is. Both branches make the view visible, so every view is shown either
     * way.
     */
    private void refreshView() {
        if (!TextUtils.isEmpty(content)) {
            etContent.setText(content);
            etContent.setVisibility(View.VISIBLE);
        } else {
            etContent.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            tvCancel.setText(cancelText);
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            tvConfirm.setText(confirmText);
            tvConfirm.setVisibility(View.VISIBLE);
        } else {
            tvConfirm.setVisibility(View.VISIBLE);
        }
    }

    public String getCancelText() {
        return cancelText;
    }

    public String getConfirmText() {
        return confirmText;
    }

    /**
     * Returns what the field holds now, which may differ from the content field after editing.
     * etContent is only assigned in onCreate, so this must not be called before the dialog has
     * been shown.
     */
    public String getContent() {
        return etContent.getText().toString();
    }

    public String getTitle() {
        return title;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_name);
        setCanceledOnTouchOutside(false);
        // initView must come first, because refreshView and initEvent use the views it looks up.
        initView();
        refreshView();
        initEvent();
    }

    public ChangeNameDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public ChangeNameDialog setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        return this;
    }

    public ChangeNameDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public ChangeNameDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    /**
     * This overload takes a String and only stores it. It does not call the Dialog title setters,
     * so the value appears in tvTitle only at the next refresh.
     */
    public ChangeNameDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void show() {
        super.show();
        // On the first show, super.show() has already run onCreate and refreshed once. On later
        // shows, this refresh writes a non-empty content back into the field, replacing what the
        // user typed.
        refreshView();
    }

    public interface OnClickBottomListener {
        void onNegativeClick();

        void onPositiveClick();
    }

}

/*
 * Builds a centred popup from dialog_main_input and wires its views in onCreate through initView,
 * after the library has inflated the layout. A text watcher on the code field changes the confirm
 * view's background and attaches or removes this class as its click handler. onClick sends both
 * the close icon and confirm to the OnClickBottomListener before dismissing. Each branch checks
 * the listener for null, so it can be set at any time before a click.
 */
package com.talrarex.client.view.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.talrarex.client.R;

/**
 * Popup asking for the receiver's share code after the receiver refused the connection without
 * a code (406; mode 1, the only mode used). Confirm is enabled only while the field has text.
 */
public class MainInputDialog extends CenterPopupView implements View.OnClickListener {
    /**
     * Null is allowed; a click then only dismisses the popup.
     */
    public OnClickBottomListener onClickBottomListener;

    private EditText etInputCastCode;
    private TextView tvDefine;

    public MainInputDialog(Context context, int mode) {
        super(context);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        tvDefine = findViewById(R.id.tv_define);
        findViewById(R.id.image_close).setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_input_title);
        tvTitle.setText(R.string.input_share_code_required);
        etInputCastCode = findViewById(R.id.et_input_cast_code);
        etInputCastCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimming makes a field of only spaces count as empty, so "   " leaves confirm
                // inactive.
                if (editable.toString().trim().length() > 0) {
                    tvDefine.setBackgroundResource(R.drawable.btn_input_main_focus);
                    tvDefine.setOnClickListener(MainInputDialog.this);
                } else {
                    tvDefine.setBackgroundResource(R.drawable.btn_input_main);
                    // Clearing the listener is what disables confirm: taps on tv_define then reach
                    // no handler.
                    tvDefine.setOnClickListener(null);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_close:
                if (onClickBottomListener != null) {
                    onClickBottomListener.onNegativeClick();
                }
                // The listener runs before dismiss, so it sees the popup still showing.
                dismiss();
                break;
            case R.id.tv_define:
                if (onClickBottomListener != null) {
                    // The code is trimmed again here, so " ab12 " arrives as "ab12".
                    onClickBottomListener.onPositiveClick(etInputCastCode.getText().toString().trim());
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate() {
        // super.onCreate must run first so that findViewById in initView finds the inflated views.
        super.onCreate();
        initView();
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    public MainInputDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_main_input;
    }

    public interface OnClickBottomListener {
        void onPositiveClick(String content);

        void onNegativeClick();
    }
}

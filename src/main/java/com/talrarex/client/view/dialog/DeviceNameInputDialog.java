/*
 * Shows a centered popup where the user edits a device name of at most 20 characters, prefilled
 * from the constructor. A text watcher turns on the confirm button and a clear icon only while the
 * trimmed text is non-empty, and a touch listener clears the field when the icon is tapped.
 * Confirm passes the trimmed text to the listener and dismisses, and close calls the negative
 * callback and dismisses.
 */
package com.talrarex.client.view.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.talrarex.client.R;

public class DeviceNameInputDialog extends CenterPopupView implements View.OnClickListener {
    private Context context;
    /**
     * Public and also settable through the chained setter; while it is null, neither button reacts
     * and the popup stays open.
     */
    public OnClickBottomListener onClickBottomListener;
    private String deviceName;

    private EditText etInputCastCode;
    private TextView tvDefine;

    public DeviceNameInputDialog(Context context, String deviceName) {
        super(context);
        this.context = context;
        this.deviceName = deviceName;
    }

    /**
     * 初始化控件
     */
    private void initView() {
        tvDefine = findViewById(R.id.tv_define);
        findViewById(R.id.image_close).setOnClickListener(this);
        etInputCastCode = findViewById(R.id.et_input_cast_code);
        // The filter cuts typed, pasted and programmatic text, including the initial name, to 20
        // characters.
        InputFilter[] filters = {new InputFilter.LengthFilter(20)};
        etInputCastCode.setFilters(filters);

        etInputCastCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (etInputCastCode.getText().toString().trim().length() > 0) {
                        Drawable drawable = etInputCastCode.getCompoundDrawables()[2];
                        // The clear icon is the right compound drawable, and a tap counts only if
                        // x lies beyond the width minus the right padding minus the icon width.
                        // For example, with width 600, padding 24 and icon 48, taps at x 528 or
                        // more clear the text.
                        if (null == drawable || event.getX() < (etInputCastCode.getWidth() - etInputCastCode.getPaddingRight() - drawable.getIntrinsicWidth())) {
                            //未点中删除按钮，不处理
                        } else {
                            //点击删除按钮清空文本
                            etInputCastCode.setText("");
                            // Returning true consumes the release, so the field does not also
                            // handle it as a normal tap.
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        etInputCastCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A trimmed length of 1 to 20 turns on the focused background, the click listener
                // and the clear icon. For example, three spaces trim to 0, so the button loses its
                // listener and cannot confirm.
                if (editable.toString().trim().length() > 0 && editable.toString().trim().length() < 21) {
                    tvDefine.setBackgroundResource(R.drawable.btn_input_main_focus);
                    tvDefine.setOnClickListener(DeviceNameInputDialog.this);
                    etInputCastCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cast_code_clear, 0);

                } else {
                    tvDefine.setBackgroundResource(R.drawable.btn_input_main);
                    tvDefine.setOnClickListener(null);
                    etInputCastCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        });

        // This is set after the watcher is attached, so afterTextChanged runs for the initial name
        // and sets the button and icon state.
        etInputCastCode.setText(deviceName);
        // Puts the cursor at the end of what the 20-character filter kept.
        etInputCastCode.setSelection(etInputCastCode.getText().length());
    }

    @Override
    public void onClick(View view) {

        // The define button only reaches here while the text is valid, since the watcher removes
        // this listener otherwise. Each case dismisses only when a listener is set.
        switch (view.getId()) {
            case R.id.image_close:
                if (onClickBottomListener != null) {
                    onClickBottomListener.onNegativeClick();
                    dismiss();
                }
                break;
            case R.id.tv_define:
                if (onClickBottomListener != null) {
                    onClickBottomListener.onPositiveClick(etInputCastCode.getText().toString().trim());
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
        // initView needs the layout from getImplLayoutId, which exists only after super.onCreate.
        initView();
    }

    public DeviceNameInputDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_et_input;
    }

    public interface OnClickBottomListener {
        void onNegativeClick();

        void onPositiveClick(String text);
    }
}

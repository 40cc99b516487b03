package com.talrarex.client.activity;

import android.text.Editable;
import android.text.TextWatcher;

import com.talrarex.client.R;

/**
 * With text, the share-code field shows its clear icon (ClearTextTouchListener needs it) and the
 * connect button is enabled; empty, both go back to what showWaitingScreen sets.
 */
class ShareCodeTextWatcher implements TextWatcher {
    final ScreenMainActivity activity;

    ShareCodeTextWatcher(ScreenMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editable.toString().trim().length() > 0) {
            activity.etShareCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cast_code_clear, 0);
            activity.btnConnect.setBackgroundResource(R.drawable.selector_connect);
            activity.btnConnect.setOnClickListener(activity);
        } else {
            activity.etShareCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            activity.btnConnect.setBackgroundResource(R.drawable.shape_btn_disabled);
            activity.btnConnect.setOnClickListener(null);
        }
    }
}

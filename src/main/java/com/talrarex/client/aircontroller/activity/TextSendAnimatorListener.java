/*
 * Finishes a text-send animation on AirKeyboardActivity's input field. When the animation ends,
 * non-empty text is sent to the remote device if a server exists, then the field is cleared and
 * restored to full opacity. Cancelling only restores opacity and removes the animation's
 * listeners.
 */
package com.talrarex.client.aircontroller.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.aircontroller.TouchServerHolder;

class TextSendAnimatorListener extends AnimatorListenerAdapter {

    final AirKeyboardActivity activity;

    TextSendAnimatorListener(AirKeyboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The watcher is detached so that clearing the field does not trigger it, and it is
        // re-attached once the text is empty.
        activity.inputEdit.removeTextChangedListener(activity.textWatcher);
        LogUtils.d(AirKeyboardActivity.TAG, "TextWatcher send complete text is  " + activity.inputEdit.getText().toString());
        if (!TextUtils.isEmpty(activity.inputEdit.getText().toString()) && TouchServerHolder.getServer() != null) {
            TouchServerHolder.getServer().sendText(activity.inputEdit.getText().toString());
        }
        activity.inputEdit.setText("");
        activity.inputEdit.addTextChangedListener(activity.textWatcher);
        activity.inputEdit.setAlpha(1f);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        activity.inputEdit.setAlpha(1f);
        animation.removeAllListeners();
    }
}

package com.talrarex.client.activity;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows the share code in upper case; the field keeps what was typed (btnConnect upper-cases it).
 */
class ShareCodeTransformationMethod extends ReplacementTransformationMethod {
    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    final ScreenMainActivity activity;

    ShareCodeTransformationMethod(ScreenMainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected char[] getOriginal() {
        return LOWER;
    }

    @Override
    protected char[] getReplacement() {
        return UPPER;
    }
}

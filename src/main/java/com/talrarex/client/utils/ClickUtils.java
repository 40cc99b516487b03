package com.talrarex.client.utils;

public class ClickUtils {

    /**
     * Same 500 ms window as UiHelper.isFastClick, which it shares.
     */
    public static boolean isFastClick() {
        return UiHelper.isFastClick();
    }
}

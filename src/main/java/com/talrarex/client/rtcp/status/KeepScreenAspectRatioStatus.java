/*
 * Whether the screen aspect ratio is kept, as two constants whose private code only toString
 * shows.
 */
package com.talrarex.client.rtcp.status;

/**
 * @description : 保持屏幕比例状态(保持或不保持)
 */
public enum KeepScreenAspectRatioStatus {
    /**
     * The codes run the other way from the other status enums: not keeping the ratio is 1 and
     * keeping it is 0.
     */
    NO_KEEP_SCREEN_ASPECT(1),
    KEEP_SCREEN_ASPECT(0);

    private int code;

    KeepScreenAspectRatioStatus(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "KeepScreenAspectRatioStatus{" +
                "code=" + code +
                '}';
    }
}

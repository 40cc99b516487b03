/*
 * Full-screen flag as two constants, NO_FULL_SCREEN with code 0 and FULL_SCREEN with 1; toString
 * prints only the code.
 */
package com.talrarex.client.rtcp.status;

/**
 * @description : 是否全屏状态(全屏或不全屏)
 */
public enum ScreenStatus {
    NO_FULL_SCREEN(0),
    FULL_SCREEN(1);

    private int code;

    ScreenStatus(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "ScreenStatus{" +
                "code=" + code +
                '}';
    }
}

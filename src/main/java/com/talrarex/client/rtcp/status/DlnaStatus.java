/*
 * DLNA match state as two constants, NOT_MATCH with code 0 and MATCHED with 1; toString prints
 * only the code.
 */
package com.talrarex.client.rtcp.status;

/**
 * @description : dlna状态(匹配未匹配)
 */
public enum DlnaStatus {
    NOT_MATCH(0),
    MATCHED(1);

    private int code;

    DlnaStatus(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "DlnaStatus{" +
                "code=" + code +
                '}';
    }
}

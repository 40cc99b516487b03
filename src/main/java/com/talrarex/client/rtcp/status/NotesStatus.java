/*
 * Whiteboard on/off state as two constants, CLOSE with code 0 and OPEN with 1; toString prints
 * only the code.
 */
package com.talrarex.client.rtcp.status;

/**
 * @description : 白板状态(关闭或开启)
 */
public enum NotesStatus {
    CLOSE(0),
    OPEN(1);

    private int code;

    NotesStatus(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "NotesStatus{" +
                "code=" + code +
                '}';
    }
}

/*
 * Audio on/off state as two constants, CLOSE with code 0 and OPEN with 1; the code is private and
 * only toString shows it.
 */
package com.talrarex.client.rtcp.status;

/**
 * @description : 音频状态(关闭或开启)
 */
public enum AudioStatus {
    CLOSE(0),
    OPEN(1);
    private int code;

    AudioStatus(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "AudioStatus{" +
                "code=" + code +
                '}';
    }
}

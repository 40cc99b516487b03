/*
 * Connection and casting state with six codes from 0 to 5: not connected, connected, casting now,
 * not the current cast, casting paused, and camera; toString prints only the code.
 */
package com.talrarex.client.rtcp.status;

/**
 * @description : rtsp状态(未连接上rtsp,连接上rtsp,当前投屏和非当前投屏,摄像头)
 */
public enum RtspStatus {
        NOT_CONNECTED(0),//未连接上rtsp
        CONNECTED(1),//连接上rtsp
        IS_CAST(2),//当前正在投屏
        THE_CAST(3),//非当前投屏
        IS_CAST_PAUSE(4),//当前投屏暂停
        CAMERA(5);//摄像头
        private int code;

    RtspStatus(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "RtspStatus{" +
                "code=" + code +
                '}';
    }
}

package com.talrarex.client.rtsp.event;

import com.talrarex.client.rtsp.Response;

/**
 * @Title: IRtspEvent
 */
public interface IRtspEvent {
    /**
     * 消息回调
     */
    void onRtspMessage(int message);
    /**
     * rtsp 请求回应
     */
    void onRtspResponse(Response response);

    /**
     * rtsp 连接失败回应
     */
    void onRtspError(int error);
}

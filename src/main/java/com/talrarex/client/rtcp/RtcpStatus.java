/*
 * Holds the client's current status as mutable static fields shared across the process.
 * RtcpPacketBuilder reads these fields each time it builds a packet, so a change shows up in the
 * next status sent. Defaults describe a fresh client: not updated, RTSP not connected, windowed,
 * notes closed, audio open, no PPT page, no DLNA match, aspect ratio kept.
 */
package com.talrarex.client.rtcp;

import com.talrarex.client.rtcp.status.AudioStatus;
import com.talrarex.client.rtcp.status.DlnaStatus;
import com.talrarex.client.rtcp.status.KeepScreenAspectRatioStatus;
import com.talrarex.client.rtcp.status.NotesStatus;
import com.talrarex.client.rtcp.status.PptStatus;
import com.talrarex.client.rtcp.status.ResponseCodeStatus;
import com.talrarex.client.rtcp.status.RtspStatus;
import com.talrarex.client.rtcp.status.ScreenStatus;

/**
 * volume starts at 0 and is sent only while audioStatus is OPEN.
 */
public class RtcpStatus {
    /**
     * 当前app响应码状态，是否更新成功
     */
    public static ResponseCodeStatus responseCode = ResponseCodeStatus.NOT_UPDATE;

    /**
     * Rtsp状态
     */
    public static RtspStatus rtspStatus = RtspStatus.NOT_CONNECTED;

    /**
     * 当前是否是全屏
     */
    public static ScreenStatus screenStatus = ScreenStatus.NO_FULL_SCREEN;

    /**
     * 是否开启了批注
     */
    public static NotesStatus notesStatus = NotesStatus.CLOSE;

    /**
     * 音频状态  开启或关闭 音频
     */
    public static AudioStatus audioStatus = AudioStatus.OPEN;

    /**
     * 当前PPT状态
     */
    public static PptStatus pptStatus = PptStatus.NOT_PAGE;

    /**
     * 是否是匹配码
     */
    public static DlnaStatus dlnaStatus = DlnaStatus.NOT_MATCH;

    /**
     * 视频源窗口显示比例
     * <p>
     * {@link KeepScreenAspectRatioStatus#KEEP_SCREEN_ASPECT}保持视频源原始比例
     * <p>
     * {@link KeepScreenAspectRatioStatus#NO_KEEP_SCREEN_ASPECT}不保持视频源原始比例（全屏）
     * <p>
     */
    public static KeepScreenAspectRatioStatus keepScreenAspectRatioStatus = KeepScreenAspectRatioStatus.KEEP_SCREEN_ASPECT;

    /**
     * app播放视频的音量大小
     */
    public static int volume;
}

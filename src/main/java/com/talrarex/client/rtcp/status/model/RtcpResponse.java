/*
 * Holds one status snapshot: an ssrc string plus eight enum states, with plain getters and setters
 * and no parsing or checks of its own. Every enum field starts at the constant whose code is 0:
 * audio closed, no DLNA match, whiteboard closed, no paging, not connected, not updated, not full
 * screen, and aspect kept. An instance nobody has filled in therefore reports an idle state.
 * OnRtcpReadListener.readDataSuccess hands such an object to its listeners.
 */
package com.talrarex.client.rtcp.status.model;

import com.talrarex.client.rtcp.status.AudioStatus;
import com.talrarex.client.rtcp.status.DlnaStatus;
import com.talrarex.client.rtcp.status.KeepScreenAspectRatioStatus;
import com.talrarex.client.rtcp.status.NotesStatus;
import com.talrarex.client.rtcp.status.PptStatus;
import com.talrarex.client.rtcp.status.ResponseCodeStatus;
import com.talrarex.client.rtcp.status.RtspStatus;
import com.talrarex.client.rtcp.status.ScreenStatus;

public class RtcpResponse {
    /**
     * This field has no default, so it stays null until setSsrc is called, and toString then
     * prints ssrc='null'.
     */
    private String ssrc;//rtcp标识码
    private AudioStatus audioStatus = AudioStatus.CLOSE;//audio开关状态
    private DlnaStatus dlnaStatus = DlnaStatus.NOT_MATCH;//dlna匹配状态
    private NotesStatus notesStatus = NotesStatus.CLOSE;//白板开关状态
    private PptStatus pptStatus = PptStatus.NOT_PAGE;//ppt翻页状态
    private RtspStatus rtspStatus = RtspStatus.NOT_CONNECTED;//rtsp连接状态
    private ResponseCodeStatus responseCodeStatus = ResponseCodeStatus.NOT_UPDATE;//响应码状态
    private ScreenStatus screenStatus = ScreenStatus.NO_FULL_SCREEN;//全屏状态
    /**
     * The default KEEP_SCREEN_ASPECT also carries code 0, like the other defaults, because that
     * enum numbers keeping as 0 and not keeping as 1.
     */
    private KeepScreenAspectRatioStatus keepScreenAspectRatioStatus = KeepScreenAspectRatioStatus.KEEP_SCREEN_ASPECT;//保持屏幕比例状态

    public AudioStatus getAudioStatus() {
        return audioStatus;
    }

    public DlnaStatus getDlnaStatus() {
        return dlnaStatus;
    }

    public KeepScreenAspectRatioStatus getKeepScreenAspectRatioStatus() {
        return keepScreenAspectRatioStatus;
    }

    public NotesStatus getNotesStatus() {
        return notesStatus;
    }

    public PptStatus getPptStatus() {
        return pptStatus;
    }

    public ResponseCodeStatus getResponseCodeStatus() {
        return responseCodeStatus;
    }

    public RtspStatus getRtspStatus() {
        return rtspStatus;
    }

    public ScreenStatus getScreenStatus() {
        return screenStatus;
    }

    public String getSsrc() {
        return ssrc;
    }

    /**
     * Setters store their argument without checks, so a null replaces the default; the matching
     * getter then returns null and toString prints null for that field.
     */
    public void setAudioStatus(AudioStatus audioStatus) {
        this.audioStatus = audioStatus;
    }

    public void setDlnaStatus(DlnaStatus dlnaStatus) {
        this.dlnaStatus = dlnaStatus;
    }

    public void setKeepScreenAspectRatioStatus(KeepScreenAspectRatioStatus keepScreenAspectRatioStatus) {
        this.keepScreenAspectRatioStatus = keepScreenAspectRatioStatus;
    }

    public void setNotesStatus(NotesStatus notesStatus) {
        this.notesStatus = notesStatus;
    }

    public void setPptStatus(PptStatus pptStatus) {
        this.pptStatus = pptStatus;
    }

    public void setResponseCodeStatus(ResponseCodeStatus responseCodeStatus) {
        this.responseCodeStatus = responseCodeStatus;
    }

    public void setRtspStatus(RtspStatus rtspStatus) {
        this.rtspStatus = rtspStatus;
    }

    public void setScreenStatus(ScreenStatus screenStatus) {
        this.screenStatus = screenStatus;
    }

    public void setSsrc(String ssrc) {
        this.ssrc = ssrc;
    }

    /**
     * Each status is printed through its enum's own toString, so a fresh instance shows for
     * example audioStatus=AudioStatus{code=0} and not the constant name.
     */
    @Override
    public String toString() {
        return "RtcpResponse{" +
                "ssrc='" + ssrc + '\'' +
                ", audioStatus=" + audioStatus +
                ", dlnaStatus=" + dlnaStatus +
                ", notesStatus=" + notesStatus +
                ", pptStatus=" + pptStatus +
                ", rtspStatus=" + rtspStatus +
                ", responseCodeStatus=" + responseCodeStatus +
                ", screenStatus=" + screenStatus +
                ", keepScreenAspectRatioStatus=" + keepScreenAspectRatioStatus +
                '}';
    }
}

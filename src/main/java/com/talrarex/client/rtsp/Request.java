package com.talrarex.client.rtsp;

import android.os.Build;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.constant.MediaCodecConfig;

import java.util.UUID;

/**
 * RTSP请求报文.
 */
public class Request {
    private static String TAG = "Request";
    /*
    ==========================================RTSP请求报文版本信息
    */
    public static final int RTSP_VERSION_CODE = 2;//2.0

    public String doActive(String session) {
        StringBuilder sbf = new StringBuilder();
        sbf.append("ACTIVE " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        // Post-increment: the request takes the current counter and the counter moves on. For
        // example, seq 5 gives Cseq: 5 and leaves 6, so every call uses up a number even if the
        // string is never sent.
        sbf.append("Cseq: " + (Constant.seq++) + "\r\n");//用作请求排序的序列号 (自增)
        // The SSRC is read from the shared Constant.ssrc, and the message ends with CRLF followed
        // by one extra CR.
        sbf.append("SSRC: " + Constant.ssrc + "\r\n\r");
        LogUtils.i(TAG, "doActive == " + sbf.toString());
        return sbf.toString();
    }

    public String doBye(String session) {
        StringBuilder sbf = new StringBuilder();
        sbf.append("BYE " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        sbf.append("Cseq: " + (Constant.seq++) + "\r\n");
        sbf.append("SSRC: " + Constant.ssrc + "\r\n\r");
        LogUtils.i(TAG, "doBye == " + sbf.toString());
        return sbf.toString();
    }

    public String doCameraAnnounce(String session) {
        StringBuilder sbf = new StringBuilder();
        sbf.append("CAMERA_ANNOUNCE " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        sbf.append("Cseq: " + (Constant.seq++) + "\r\n");
        sbf.append("SSRC: " + Constant.ssrc + "\r\n\r");
        // The log label differs from the method name, so search the logs for doCameraOpen to find
        // this request.
        LogUtils.i(TAG, "doCameraOpen == " + sbf.toString());
        return sbf.toString();
    }

    public String doDescribe() {
        StringBuilder sbf = new StringBuilder();
        sbf.append("DESCRIBE " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        sbf.append("Cseq: " + (Constant.seq++) + "\r\n");
        sbf.append("SSRC: " + Constant.ssrc + "\r\n\r");
        LogUtils.i(TAG, "doDescribe == " + sbf.toString());
        return sbf.toString();
    }

    public String doFileAnnounce(String session) {
        StringBuilder sbf = new StringBuilder();
        sbf.append("FILE_ANNOUNCE " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        sbf.append("Cseq: " + (Constant.seq++) + "\r\n");
        sbf.append("SSRC: " + Constant.ssrc + "\r\n\r");
        LogUtils.i(TAG, "doFileAnnounce == " + sbf.toString());
        return sbf.toString();
    }

    public String doFilePlay(String url) {
        StringBuilder sbf = new StringBuilder();
        sbf.append("FILE_PLAY " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        // In this request the headers have no space after the colon, unlike most builders here.
        // path carries the url argument as given, and openSelf carries the shared
        // Constant.openSelf.
        sbf.append("Cseq:" + (Constant.seq++) + "\r\n");
        sbf.append("SSRC:" + Constant.ssrc + "\r\n");
        sbf.append("path:" + url + "\r\n");
        sbf.append("openSelf:" + Constant.openSelf + "\r\n\r");
        LogUtils.i(TAG, "doFilePlay == " + sbf.toString());
        return sbf.toString();
    }

    public String doFileSetup(String session) {
        StringBuilder sbf = new StringBuilder();
        sbf.append("FILE_SETUP " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        sbf.append("Cseq: " + (Constant.seq++) + "\r\n");
        sbf.append("SSRC: " + Constant.ssrc + "\r\n\r");
        LogUtils.i(TAG, "doFileSetup == " + sbf.toString());
        return sbf.toString();
    }

    public String doModeratorControl(int controlType, int controlStatus) {
        StringBuilder sbf = new StringBuilder();
        sbf.append("MODERATOR_CONTROL " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        sbf.append("Cseq:" + (Constant.seq++) + "\r\n");
        sbf.append("SSRC:" + Constant.ssrc + "\r\n");
        // Both control values are written as plain integers whose meaning is up to the caller; the
        // second header is spelled controlstatus in lower case.
        sbf.append("controlType:" + controlType + "\r\n");
        sbf.append("controlstatus:" + controlStatus + "\r\n\r");
        LogUtils.i(TAG, "doModeratorControl == " + sbf.toString());
        return sbf.toString();
    }

    public String doOption() {
        // The body is built first because its character count has to be known for Content-Length
        // before the header block is written.
        StringBuilder sSettingsInfo = new StringBuilder();
        sSettingsInfo.append("Version: " + "sender v20210311" + "\r\n");
        sSettingsInfo.append("Os: Android" + Build.VERSION.RELEASE + "\r\n");
        sSettingsInfo.append("Model: " + Constant.deviceName + "\r\n");
        sSettingsInfo.append("uuid: " + getUuid() + "\r\n");
        // A From line with Build.PRODUCT is sent only when there is no share code and
        // Constant.isFrom is set. In every other case a Code line is sent, and its value can be
        // empty.
        if (TextUtils.isEmpty(Constant.shareCode) && Constant.isFrom) {
            sSettingsInfo.append("From: " + Build.PRODUCT + "\r\n\r");
        } else {
            sSettingsInfo.append("Code: " + Constant.shareCode + "\r\n\r");
        }

        StringBuilder tmpRequest = new StringBuilder();
        tmpRequest.append("OPTIONS " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        tmpRequest.append("Cseq: " + (Constant.seq++) + "\r\n");
        // The SSRC header is the stored Constant.ssrc when that is non-empty. Otherwise an
        // NFC-started session gets an 8-digit random value, and if neither holds there is no SSRC
        // header at all. The random value is not saved back to Constant.ssrc, so each such OPTIONS
        // gets a new one.
        if (!TextUtils.isEmpty(Constant.ssrc)) {
            tmpRequest.append("SSRC: " + Constant.ssrc + "\r\n");
        } else {
            if (Constant.isFromNFC) {
                tmpRequest.append("SSRC: " + getRandomSSRC(8) + "\r\n");
            }
        }
        // Content-Length is the body's char count from StringBuilder.length(), which matches the
        // byte count only while every character is a single byte.
        tmpRequest.append("Content-Length: " + sSettingsInfo.length() + "\r\n");
        tmpRequest.append("Content-Type: " + "application/sdp\r\n");
        tmpRequest.append(sSettingsInfo.toString());
        LogUtils.i(TAG, "doOption == " + tmpRequest.toString());
        return tmpRequest.toString();
    }

    public String doPlay(String session) {
        StringBuilder sbf = new StringBuilder();
        sbf.append("PLAY " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        sbf.append("Cseq: " + (Constant.seq++) + "\r\n");
        sbf.append("SSRC: " + Constant.ssrc + "\r\n");
        // Appending \r\n\r after the SSRC line gives an empty line and then one CR at the end.
        sbf.append("\r\n\r");
        LogUtils.i(TAG, "doPlay == " + sbf.toString());
        return sbf.toString();
    }

    /**
     * 远程控制ANNOUNCE请求
     */
    public String doRemoteControllAnnounce(String ssrc) {
        StringBuilder sbf = new StringBuilder();
        sbf.append("REMOTECONTROLLANNOUNCE " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        sbf.append("Cseq: " + (Constant.seq++) + "\r\n");
        // Here the SSRC comes from the argument, not from Constant.ssrc; when it is null or empty
        // the header is sent with no value. The message ends right after this line, with no blank
        // line.
        sbf.append("SSRC: ");
        if (!TextUtils.isEmpty(ssrc)) {
            sbf.append(ssrc + "\r\n");
        } else {
            sbf.append("\r\n");
        }
        LogUtils.i(TAG, "REMOTECONTROLLANNOUNCE == " + sbf.toString());
        return sbf.toString();
    }

    /**
     * 远程控制PLAY请求
     */
    public String doRemoteControllPlay(String ssrc) {
        StringBuilder sbf = new StringBuilder();
        sbf.append("REMOTECONTROLLPLAY " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        sbf.append("Cseq: " + (Constant.seq++) + "\r\n");
        // The SSRC is handled as in doRemoteControllAnnounce: the argument's value, or an empty
        // header value when it is null or empty.
        sbf.append("SSRC: ");
        if (!TextUtils.isEmpty(ssrc)) {
            sbf.append(ssrc + "\r\n");
        } else {
            sbf.append("\r\n");
        }
        LogUtils.i(TAG, "REMOTECONTROLLPLAY == " + sbf.toString());
        return sbf.toString();
    }

    public String doTeardown(String session) {
        StringBuilder sbf = new StringBuilder();
        sbf.append("TEARDOWN " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        sbf.append("Cseq: " + (Constant.seq++) + "\r\n");
        sbf.append("SSRC: " + Constant.ssrc + "\r\n\r");
        LogUtils.i(TAG, "doTeardown == " + sbf.toString());
        return sbf.toString();
    }

    public String doTouchAnnounce(String session) {
        StringBuilder sbf = new StringBuilder();
        sbf.append("TOUCH_ANNOUNCE " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        sbf.append("Cseq: " + (Constant.seq++) + "\r\n");
        sbf.append("SSRC: " + Constant.ssrc + "\r\n\r");
        LogUtils.i(TAG, "doTouchAnnounce == " + sbf.toString());
        return sbf.toString();
    }

    public String doSetup() {
        StringBuilder tmpRequest = new StringBuilder();
        tmpRequest.append("SETUP " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        tmpRequest.append("Cseq: " + (Constant.seq++) + "\r\n");
        tmpRequest.append("SSRC: " + Constant.ssrc + "\r\n");
        tmpRequest.append("\r\n\r");
        LogUtils.i(TAG, "doSetup == " + tmpRequest.toString());
        return tmpRequest.toString();
    }

    public String doAnnounce(String ssrc) {
        // The body is built first so that its length is known for Content-Length.
        String sSettingsInfo = getAnnounceInfo();
        StringBuilder tmpRequest = new StringBuilder();
        tmpRequest.append("ANNOUNCE " + "lrtsp://" + Constant.serverip + " LRTSP/2.0\r\n");
        tmpRequest.append("Cseq: " + (Constant.seq++) + "\r\n");
        tmpRequest.append("SSRC: ");
        if (!TextUtils.isEmpty(ssrc)) {
            tmpRequest.append(ssrc + "\r\n");
        } else {
            tmpRequest.append("\r\n");
        }
        // Only the body text is counted here; the \r\n\r appended after it is not part of
        // Content-Length.
        tmpRequest.append("Content-Length: " + sSettingsInfo.length() + "\r\n");
        tmpRequest.append("Content-Type: " + "application/sdp" + "\r\n");
        tmpRequest.append(sSettingsInfo);
        tmpRequest.append("\r\n\r");
        LogUtils.i(TAG, "doAnnounce == " + tmpRequest.toString());
        return tmpRequest.toString();
    }

    /**
     * Builds the body: a fixed video media line, width and height from MediaCodecConfig, a fixed
     * avc mimetype, 30 frames per second, and the Constant.audio flag. For example, with a 1920 by
     * 1080 screen and audio 1 it contains Width=integer:1920, Height=integer:1080 and ends with
     * AudioOn=integer:1.
     */
    private String getAnnounceInfo() {
        StringBuilder tmpSDPInfo = new StringBuilder(); //description
        tmpSDPInfo.append("m=video 0 LRTP/AVP 116\r\n");
        tmpSDPInfo.append("Width=integer:");
        tmpSDPInfo.append(MediaCodecConfig.screen_w + "\r\n");
        tmpSDPInfo.append("Height=integer:");
        tmpSDPInfo.append(MediaCodecConfig.screen_h + "\r\n");
        tmpSDPInfo.append("Mimetype=string:" + "\"video/avc\"\r\n");
        tmpSDPInfo.append("Framerate=integer:30\r\n");
        // This last line has no CRLF of its own; doAnnounce adds the ending after the body.
        tmpSDPInfo.append("AudioOn=integer:" + Constant.audio);
        LogUtils.i(TAG, "getAnnounceInfo == " + tmpSDPInfo.toString());
        return tmpSDPInfo.toString();
    }

    /**
     * 随机数生成.
     * 生成指定位数的随机SSRC
     */
    private String getRandomSSRC(int length) {
        // Math.random()*9+1 falls in [1,10), so scaling by 10^(length-1) and truncating gives
        // exactly length digits. For example, length 8 with a draw of 0.5 gives 5.5 × 10^7, which
        // is 55000000. This holds only for lengths 1 to 9: beyond that, larger draws exceed the
        // int range and the cast clamps to Integer.MAX_VALUE.
        int ssrc = (int) ((Math.random() * 9 + 1) * Math.pow(10, length - 1));
        return String.valueOf(ssrc);
    }

    /**
     * 单机随机码
     */
    private String getUuid() {
        // The id is generated once and stored under sp_key_uuid, so later calls and later OPTIONS
        // requests reuse it. A missing or empty stored value causes a new one to be generated.
        String uuid = (String) SharedPreferencesUtil.getData("sp_key_uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            // This gives 32 hex characters: a random UUID with its four hyphens removed.
            uuid = UUID.randomUUID().toString().replace("-", "");
            SharedPreferencesUtil.putData("sp_key_uuid", uuid);
        }
        return uuid;
    }

}

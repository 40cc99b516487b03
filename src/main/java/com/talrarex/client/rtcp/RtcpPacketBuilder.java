/*
 * Serializes the process-wide RtcpStatus fields into a 14-byte status frame for the server. Each
 * enum is turned into a single-byte code by a switch. The pieces are then written in a fixed
 * order: ssrc, response code, RTSP, screen, notes, audio, PPT and DLNA status, a zero byte, a
 * volume byte and a trailing newline. The RtcpResponse object built first is only logged, not
 * sent.
 */
package com.talrarex.client.rtcp;

import androidx.constraintlayout.motion.widget.b;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.rtcp.status.AudioStatus;
import com.talrarex.client.rtcp.status.model.RtcpResponse;

import java.nio.ByteBuffer;

public class RtcpPacketBuilder {

    /**
     * Constant.ssrc must be a decimal integer string, or parseInt throws NumberFormatException,
     * which this method does not catch.
     */
    public static byte[] buildPacket() {
        RtcpResponse rtcpResponse = new RtcpResponse();
        rtcpResponse.setDlnaStatus(RtcpStatus.dlnaStatus);
        rtcpResponse.setPptStatus(RtcpStatus.pptStatus);
        rtcpResponse.setAudioStatus(RtcpStatus.audioStatus);
        rtcpResponse.setRtspStatus(RtcpStatus.rtspStatus);
        rtcpResponse.setResponseCodeStatus(RtcpStatus.responseCode);
        rtcpResponse.setSsrc(Constant.ssrc);
        rtcpResponse.setScreenStatus(RtcpStatus.screenStatus);
        rtcpResponse.setNotesStatus(RtcpStatus.notesStatus);
        rtcpResponse.setKeepScreenAspectRatioStatus(RtcpStatus.keepScreenAspectRatioStatus);
        LogUtils.i("RtcpReadData", rtcpResponse.toString());
        byte[] ssrc = b.intToBytes(Integer.parseInt(Constant.ssrc), 4);
        byte[] rspStatus = null;
        byte[] rtspStatus = null;
        byte[] screen = null;
        byte[] notes = null;
        byte[] audioStatus = null;
        byte[] pptStatus = null;
        byte[] dlnaStatus = null;

        // the response code byte is the enum's position
        switch (RtcpStatus.responseCode.ordinal()) {
            case 0:
                rspStatus = b.intToBytes(0, 1);
                break;
            case 1:
                rspStatus = b.intToBytes(1, 1);
                break;
        }
        // Codes 0 to 5 follow the same order RtcpReadThread uses to decode the RTSP status.
        switch (RtcpStatus.rtspStatus) {
            case NOT_CONNECTED:
                rtspStatus = b.intToBytes(0, 1);
                break;
            case CONNECTED:
                rtspStatus = b.intToBytes(1, 1);
                break;
            case IS_CAST:
                rtspStatus = b.intToBytes(2, 1);
                break;
            case THE_CAST:
                rtspStatus = b.intToBytes(3, 1);
                break;
            case IS_CAST_PAUSE:
                rtspStatus = b.intToBytes(4, 1);
                break;
            case CAMERA:
                rtspStatus = b.intToBytes(5, 1);
                break;
        }
        switch (RtcpStatus.screenStatus) {
            case NO_FULL_SCREEN:
                screen = b.intToBytes(0, 1);
                break;
            case FULL_SCREEN:
                screen = b.intToBytes(1, 1);
                break;
        }
        switch (RtcpStatus.notesStatus) {
            case CLOSE:
                notes = b.intToBytes(0, 1);
                break;
            case OPEN:
                notes = b.intToBytes(1, 1);
                break;
        }
        switch (RtcpStatus.audioStatus) {
            case CLOSE:
                audioStatus = b.intToBytes(0, 1);
                break;
            case OPEN:
                audioStatus = b.intToBytes(1, 1);
                break;
        }
        // PPT codes 0 to 3 match the decoding in RtcpReadThread.
        switch (RtcpStatus.pptStatus) {
            case NOT_PAGE:
                pptStatus = b.intToBytes(0, 1);
                break;
            case OPEN_PAGE:
                pptStatus = b.intToBytes(1, 1);
                break;
            case DOWN_PAGE:
                pptStatus = b.intToBytes(2, 1);
                break;
            case UP_PAGE:
                pptStatus = b.intToBytes(3, 1);
                break;
        }
        switch (RtcpStatus.dlnaStatus) {
            case NOT_MATCH:
                dlnaStatus = b.intToBytes(0, 1);
                break;
            case MATCHED:
                dlnaStatus = b.intToBytes(1, 1);
                break;
        }
        String enter = "\n";
        byte[] enterBytes = enter.getBytes();
        // Capacity is exact: any extra byte makes put throw BufferOverflowException, while a
        // shortfall leaves zeros at the end, since array() returns the whole backing array.
        ByteBuffer byteBuffer = ByteBuffer.allocate(14);
        byteBuffer.put(ssrc);
        byteBuffer.put(rspStatus);
        byteBuffer.put(rtspStatus);
        byteBuffer.put(screen);
        byteBuffer.put(notes);
        byteBuffer.put(audioStatus);
        byteBuffer.put(pptStatus);
        byteBuffer.put(dlnaStatus);
        // Fixed zero in the slot after the DLNA status; keepScreenAspectRatioStatus is not
        // written.
        byteBuffer.put((byte) 0);
        String line ="\r";
        // With audio closed, the volume slot carries a carriage-return byte instead of a level.
        byte[] volume =line.getBytes();
        if (RtcpStatus.audioStatus== AudioStatus.OPEN){
            volume = b.intToBytes(RtcpStatus.volume, 1);
        }
        byteBuffer.put(volume);
        byteBuffer.put(enterBytes);
        return byteBuffer.array();
    }

}

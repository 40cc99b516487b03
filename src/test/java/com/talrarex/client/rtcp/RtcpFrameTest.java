/*
 * Round-trips the 14-byte RTCP status frame. RtcpPacketBuilder.buildPacket reads Constant.ssrc and
 * the static RtcpStatus fields, and RtcpReadThread.readStatus decodes the frame from a stream that
 * gives at most 5 bytes per read. Results go to the listener, which fills read and failures. Since
 * all status fields are static, reset() restores them after every test.
 */
package com.talrarex.client.rtcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.talrarex.client.constant.Constant;
import com.talrarex.client.rtcp.listener.OnRtcpReadListener;
import com.talrarex.client.rtcp.status.AudioStatus;
import com.talrarex.client.rtcp.status.DlnaStatus;
import com.talrarex.client.rtcp.status.NotesStatus;
import com.talrarex.client.rtcp.status.PptStatus;
import com.talrarex.client.rtcp.status.ResponseCodeStatus;
import com.talrarex.client.rtcp.status.RtspStatus;
import com.talrarex.client.rtcp.status.ScreenStatus;
import com.talrarex.client.rtcp.status.model.RtcpResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * The 14-byte status frame: ssrc(4), response, rtsp, screen, notes, audio, ppt, dlna, 0, volume
 * or '\r', '\n'. The reader decodes what the builder writes, also when it arrives in pieces.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcpFrameTest {

    /**
     * The last frame handed to readDataSuccess. It stays null when nothing was decoded.
     */
    private RtcpResponse read;
    private int failures;

    private final OnRtcpReadListener listener = new OnRtcpReadListener() {
        public void readDataFail() { failures++; }
        public void readDataSuccess(RtcpResponse response) { read = response; }
    };

    /**
     * RtcpStatus and Constant are static, so without this reset the values from one test would
     * leak into the next test's frame.
     */
    @After
    public void reset() {
        Constant.ssrc = "";
        RtcpStatus.responseCode = ResponseCodeStatus.NOT_UPDATE;
        RtcpStatus.rtspStatus = RtspStatus.NOT_CONNECTED;
        RtcpStatus.screenStatus = ScreenStatus.NO_FULL_SCREEN;
        RtcpStatus.notesStatus = NotesStatus.CLOSE;
        RtcpStatus.audioStatus = AudioStatus.OPEN;
        RtcpStatus.pptStatus = PptStatus.NOT_PAGE;
        RtcpStatus.dlnaStatus = DlnaStatus.NOT_MATCH;
        RtcpStatus.volume = 0;
    }

    /** Hands out at most 5 bytes per read, like a socket delivering a frame in pieces. */
    private static BufferedInputStream chunked(byte[] data) {
        // read is capped at 5 and the BufferedInputStream buffer is also 5. A 14-byte frame
        // therefore comes in reads of 5, 5 and 4.
        return new BufferedInputStream(new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 5));
            }
        }, 5);
    }

    @Test
    public void builtFrameCarriesStatusAndIsReadBack() throws Exception {
        // 305419896 is 0x12345678, so the ssrc string becomes the first four frame bytes 0x12 0x34
        // 0x56 0x78.
        Constant.ssrc = "305419896";
        RtcpStatus.responseCode = ResponseCodeStatus.UPDATE;
        RtcpStatus.rtspStatus = RtspStatus.IS_CAST_PAUSE;
        RtcpStatus.screenStatus = ScreenStatus.FULL_SCREEN;
        RtcpStatus.notesStatus = NotesStatus.OPEN;
        RtcpStatus.pptStatus = PptStatus.DOWN_PAGE;
        RtcpStatus.dlnaStatus = DlnaStatus.MATCHED;
        RtcpStatus.volume = 37;

        byte[] frame = RtcpPacketBuilder.buildPacket();
        // After the ssrc come response 1, rtsp 4, screen 1, notes 1, audio 1 (left at its reset
        // default OPEN), ppt 2 and dlna 1. Then come the fixed 0, volume 37 and '\n'.
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78, 1, 4, 1, 1, 1, 2, 1, 0, 37, '\n'}, frame);

        // readStatus is called on the test thread instead of starting the thread, so one frame is
        // decoded before the asserts run.
        new RtcpReadThread(chunked(frame), listener).readStatus();
        assertEquals("305419896", read.getSsrc());
        assertEquals(ResponseCodeStatus.UPDATE, read.getResponseCodeStatus());
        assertEquals(RtspStatus.IS_CAST_PAUSE, read.getRtspStatus());
        assertEquals(ScreenStatus.FULL_SCREEN, read.getScreenStatus());
        assertEquals(NotesStatus.OPEN, read.getNotesStatus());
        assertEquals(AudioStatus.OPEN, read.getAudioStatus());
        assertEquals(PptStatus.DOWN_PAGE, read.getPptStatus());
        assertEquals(DlnaStatus.MATCHED, read.getDlnaStatus());
        assertEquals(0, failures);
    }

    @Test
    public void closedAudioSendsCarriageReturnInsteadOfVolume() {
        Constant.ssrc = "1";
        // With audio closed, index 8 holds 0 and index 12 holds '\r' instead of volume 37, while
        // the length stays 14.
        RtcpStatus.audioStatus = AudioStatus.CLOSE;
        RtcpStatus.volume = 37;
        byte[] frame = RtcpPacketBuilder.buildPacket();
        assertEquals(14, frame.length);
        assertEquals(0, frame[8]);
        assertEquals('\r', frame[12]);
    }

    @Test
    public void truncatedFrameEndsTheReader() {
        Constant.ssrc = "1";
        byte[] frame = RtcpPacketBuilder.buildPacket();
        // Nine bytes carry only the ssrc and five status bytes. The reader must throw IOException
        // at the short stream and never call readDataSuccess.
        assertThrows(java.io.IOException.class,
                () -> new RtcpReadThread(chunked(Arrays.copyOf(frame, 9)), listener).readStatus());
        assertNull(read);
    }
}

/*
 * Runs RtcpReadThread and RtcpPacketBuilder over a real socket to a Receiver on loopback. The
 * phone opens the RTCP port, sends its ssrc, then sends a status frame the receiver logs. It also
 * receives the frames the receiver sends for its pause, full and mute commands. Stopping the
 * receiver must end the reader thread with exactly one readDataFail. A second test points
 * RtcpClient at a closed port and expects readDataFail.
 */
package com.talrarex.client.rtcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrarex.client.constant.Constant;
import com.talrarex.client.rtcp.listener.OnRtcpReadListener;
import com.talrarex.client.rtcp.status.AudioStatus;
import com.talrarex.client.rtcp.status.ResponseCodeStatus;
import com.talrarex.client.rtcp.status.RtspStatus;
import com.talrarex.client.rtcp.status.ScreenStatus;
import com.talrarex.client.rtcp.status.model.RtcpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import receiver.Receiver;

/** The 14-byte RTCP frames both ways between the phone's reader/builder and the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RtcpLinkTest {
    @Test
    public void statusAndCommandsBothWaysAndEofEndsReader() throws Exception {
        Receiver receiver = new Receiver("TestTV", 0, 0, 0).start();
        // The listener runs on the reader thread, so frames go through a blocking queue that the
        // test polls with a 2 s timeout.
        LinkedBlockingQueue<RtcpResponse> received = new LinkedBlockingQueue<>();
        AtomicInteger fails = new AtomicInteger();
        try (Socket socket = new Socket("127.0.0.1", receiver.rtcp.server.getLocalPort())) {
            Constant.ssrc = "23456789";
            // The link opens with the ssrc as four bytes, which the receiver echoes in its "RTCP
            // link up" log.
            socket.getOutputStream().write(androidx.constraintlayout.motion.widget.b.intToBytes(23456789, 4));
            RtcpReadThread reader = new RtcpReadThread(new BufferedInputStream(socket.getInputStream()), new OnRtcpReadListener() {
                @Override public void readDataFail() { fails.incrementAndGet(); }
                @Override public void readDataSuccess(RtcpResponse response) { received.add(response); }
            });
            reader.start();
            assertNotNull(receiver.awaitLog("RTCP link up, ssrc 23456789", 2000));

            RtcpStatus.responseCode = ResponseCodeStatus.UPDATE;
            RtcpStatus.rtspStatus = RtspStatus.IS_CAST;
            RtcpStatus.audioStatus = AudioStatus.OPEN;
            // Only the response, rtsp, screen, notes and audio values are checked in the log line
            // below; the volume is not.
            RtcpStatus.volume = 150;
            byte[] frame = RtcpPacketBuilder.buildPacket();
            assertEquals(14, frame.length);
            socket.getOutputStream().write(frame);
            assertNotNull(receiver.awaitLog("RTCP status from 23456789: responseCode 1 rtsp IS_CAST screen 0 notes 0 audio 1", 2000));

            // Each command makes the receiver send one frame, and the frames are polled in command
            // order.
            receiver.command("pause");
            RtcpResponse pause = received.poll(2, TimeUnit.SECONDS);
            assertEquals(ResponseCodeStatus.UPDATE, pause.getResponseCodeStatus());
            assertEquals(RtspStatus.IS_CAST_PAUSE, pause.getRtspStatus());
            assertEquals("23456789", pause.getSsrc());
            receiver.command("full");
            assertEquals(ScreenStatus.FULL_SCREEN, received.poll(2, TimeUnit.SECONDS).getScreenStatus());
            receiver.command("mute");
            assertEquals(AudioStatus.CLOSE, received.poll(2, TimeUnit.SECONDS).getAudioStatus());

            // Stopping the receiver closes the link. The reader sees end of stream, reports one
            // failure and its thread ends within the 2 s join.
            receiver.stop();
            reader.join(2000);
            assertFalse(reader.isAlive());
            assertEquals(1, fails.get());
        }
    }

    @Test
    public void unreachableReceiverIsReadDataFail() throws Exception {
        int port;
        // The port is taken from a socket that is closed at once, so nothing listens on it when
        // RtcpClient connects.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Constant.serverip = "127.0.0.1";
        // RtcpClient dials Constant.serverip and Constant.PORT_RTCP, so these must be set before
        // connect.
        Constant.PORT_RTCP = port;
        Constant.ssrc = "23456789";
        CountDownLatch failed = new CountDownLatch(1);
        new RtcpClient().connect(new OnRtcpReadListener() {
            @Override public void readDataFail() { failed.countDown(); }
            @Override public void readDataSuccess(RtcpResponse response) { }
        });
        assertTrue(failed.await(5, TimeUnit.SECONDS));
    }
}

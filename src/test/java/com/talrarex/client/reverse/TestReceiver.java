package com.talrarex.client.reverse;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrarex.client.constant.Constant;
import com.talrarex.client.rtsp.Request;
import com.talrarex.client.rtsp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import receiver.ControlServer;
import receiver.Receiver;
import receiver.ReverseStream;

/** The receiver stand-in on free loopback ports, with the phone's LRTSP session (OPTIONS, DESCRIBE) set up. */
public final class TestReceiver {
    public final Receiver receiver;
    private final Socket lrtsp;

    public TestReceiver() throws Exception {
        receiver = new Receiver("Test", 0, 0, 0).start();
        Constant.serverip = "127.0.0.1";
        Constant.ssrc = "12345678";
        lrtsp = new Socket("127.0.0.1", receiver.rtspPort());
        // the replies go through the app's parser, which takes the ports from Transport and the size from DESCRIBE
        exchange("OPTIONS lrtsp://127.0.0.1 LRTSP/2.0\r\nCseq: 1\r\nSSRC: " + Constant.ssrc + "\r\n\r");
        exchange(new Request().doDescribe());
    }

    private void exchange(String request) throws IOException {
        lrtsp.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        InputStream in = lrtsp.getInputStream();
        StringBuilder reply = new StringBuilder();
        while (!reply.toString().endsWith("\r\n\r\n")) reply.append((char) in.read());
        Response.parseResponse(reply.toString());
    }

    public ControlServer control() {
        return receiver.control;
    }

    public ReverseStream stream() {
        return (ReverseStream) receiver.mediaLinks.get("DESCRIBE");
    }

    /** The next message the phone sent on the control port. */
    public byte[] next() throws InterruptedException {
        byte[] m = receiver.control.received.poll(5, TimeUnit.SECONDS);
        assertNotNull("no control message", m);
        return m;
    }

    public void awaitControlLink() throws InterruptedException {
        assertNotNull(receiver.awaitLog("CONTROL link up", 5000));
    }

    public void close() throws IOException {
        lrtsp.close();
        receiver.stop();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}

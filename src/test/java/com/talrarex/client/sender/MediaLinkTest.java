/*
 * Drives a ConnectionEvents sender against an in-process Receiver on the loopback address and
 * checks what reaches the receiver's media port, along with the listener events the sender
 * reports. Each test gets a freshly started receiver from setUp, which tearDown stops. Listener
 * callbacks append to the shared events list. await polls that list while idling the Robolectric
 * main looper, so callbacks posted there get delivered. The last two tests use SendQueue and
 * WeakHandlerPoster directly, with no network.
 */
package com.talrarex.client.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.os.Looper;

import com.talrarex.client.constant.Constant;
import com.talrarex.client.entity.Frame;
import com.talrarex.client.sender.listener.OnSenderListener;
import com.talrarex.client.stream.StreamController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import receiver.Receiver;

/** The media link: StreamController's encoder/audio output through ConnectionEvents to the receiver's media port. */
@RunWith(RobolectricTestRunner.class)
public class MediaLinkTest {
    private Receiver receiver;
    /**
     * CopyOnWriteArrayList lets await call contains and toString on the list while a callback
     * appends to it, without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final OnSenderListener listener = new OnSenderListener() {
        @Override public void onConnecting() { events.add("connecting"); }
        @Override public void onConnected() { events.add("connected"); }
        // Network quality callbacks are ignored, so no test can wait on them.
        @Override public void onNetGood() { }
        @Override public void onNetBad() { }
        @Override public void onPublishFail() { events.add("fail"); }
        @Override public void onDisConnected() { events.add("disconnected"); }
    };

    @Before
    public void setUp() throws Exception {
        // start() returns the receiver itself, so the field holds a running instance whose
        // media.server port each test connects to or reuses.
        receiver = new Receiver("TestTV", 0, 0, 0).start();
        // The receiver logs this ssrc when the media link comes up, and framesArriveTypedAndFramed
        // matches that exact log text.
        Constant.ssrc = "12345678";
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    /**
     * Polls at most 100 times, 30 ms apart (about 3 s). Each round idles the main looper so posted
     * listener callbacks run. On timeout the message shows everything collected, for example
     * "[connecting] lacks connected".
     */
    private void await(String event) throws InterruptedException {
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    @Test
    public void framesArriveTypedAndFramed() throws Exception {
        ConnectionEvents sender = new ConnectionEvents("127.0.0.1", receiver.media.server.getLocalPort());
        sender.setListener(listener);
        sender.connect();
        await("connected");
        // This log line confirms the link from the receiver's side, carrying the ssrc set in
        // setUp.
        assertNotNull(receiver.awaitLog("MEDIA link up, ssrc 12345678", 2000));

        StreamController controller = new StreamController(null);
        controller.setSender(sender);
        // Frames are fed only after the controller has the sender and sending has started.
        sender.startSending();
        // SPS and PPS each carry a 4-byte start code. Their NAL header bytes 0x67 and 0x68 give
        // types 7 and 8 in the low five bits, and the receiver logs them together as one 12-byte
        // (6 + 6) type 1 frame, "NAL 7 8".
        controller.onCodecConfig(new byte[]{0, 0, 0, 1, 0x67, 1}, new byte[]{0, 0, 0, 1, 0x68, 2});
        // 0x65 & 0x1F = 5, an IDR slice flagged as key, so it arrives as a 7-byte type 2 frame.
        controller.onEncodedFrame(new byte[]{0, 0, 0, 1, 0x65, 9, 9}, true);
        // 0x41 & 0x1F = 1, a non-key slice, counted as type 3.
        controller.onEncodedFrame(new byte[]{0, 0, 0, 1, 0x41, 7}, false);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, size 3, time 0 and flags 0, so all three audio bytes form the payload.
        info.set(0, 3, 0, 0);
        // Sent while unmuted. The later count(5) == 1 expects only this one of the two audio calls
        // to be delivered.
        controller.onAudioEncode(ByteBuffer.wrap(new byte[]{0x11, (byte) 0x90, 0}), info);
        controller.setAudioMuted(true);
        controller.onAudioEncode(ByteBuffer.wrap(new byte[]{0x11, (byte) 0x90, 0}), info);
        // This delta frame follows the mute, and the expected second type 3 frame shows that
        // muting audio leaves video flowing.
        controller.onEncodedFrame(new byte[]{0, 0, 0, 1, 0x41, 8}, false);

        assertNotNull(receiver.awaitLog("MEDIA frame type 3 (H.264 frame) #1", 2000));
        // The awaitLog above only guarantees the first type 3 frame, so this waits up to 50 × 20
        // ms for the second.
        for (int i = 0; i < 50 && receiver.media.count(3) < 2; i++) Thread.sleep(20);
        // The 10 ms timeouts rely on the config and key frame having been logged before the delta
        // frames.
        assertNotNull(receiver.awaitLog("MEDIA frame type 1 (SPS/PPS) #1, 12 bytes, NAL 7 8", 10));
        assertNotNull(receiver.awaitLog("MEDIA frame type 2 (H.264 key frame) #1, 7 bytes, NAL 5", 10));
        assertEquals(1, receiver.media.count(5));
        assertEquals(2, receiver.media.count(3));

        // Stopping the receiver under a live link must make the sender report onDisConnected.
        receiver.stop();
        await("disconnected");
        sender.close();
    }

    @Test
    public void noReceiverIsPublishFail() throws Exception {
        // The port comes from a receiver that is then stopped, so nothing listens there and
        // connect() ends in onPublishFail.
        int port = receiver.media.server.getLocalPort();
        receiver.stop();
        ConnectionEvents sender = new ConnectionEvents("127.0.0.1", port);
        sender.setListener(listener);
        sender.connect();
        await("fail");
    }

    /** A link that comes up after close() (the camera screen closed first) is closed and not reported. */
    @Test
    public void closeBeforeTheLinkIsUpClosesItAndReportsNothing() throws Exception {
        ConnectionEvents sender = new ConnectionEvents("127.0.0.1", receiver.media.server.getLocalPort());
        sender.setListener(listener);
        sender.connect();
        // close() is called right after connect(), before the link can be reported up.
        sender.close();
        assertNotNull(receiver.awaitLog("MEDIA link closed", 3000));
        // Idling delivers any callback already posted, so a late "connected" would show up before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("connected"));
    }

    @Test
    public void keyFrameFlushesBacklog() {
        SendQueue queue = new SendQueue();
        // Sixty-one delta frames are queued, then one key frame. Only the key frame remains, so
        // the key frame drops the whole backlog.
        for (int i = 0; i < 61; i++) queue.putFrame(new Frame(new byte[1], 3));
        queue.putFrame(new Frame(new byte[1], 2));
        assertEquals(1, queue.getQueue().size());
        assertEquals(2, queue.takeFrame().frameType);
    }

    /** The main-thread poster runs what it was given even when nothing else holds the runnable. */
    @Test
    public void postedRunnableRunsWhenOnlyThePosterHoldsIt() {
        WeakHandlerPoster poster = new WeakHandlerPoster();
        List<String> ran = new ArrayList<>();
        poster.post(() -> ran.add("posted"));
        // Requesting a garbage collection gives a runnable that was held only weakly a chance to
        // vanish before the looper runs it.
        System.gc();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("posted"), ran);
    }
}

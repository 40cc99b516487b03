/*
 * Drives RtspClient against a Receiver on loopback over LRTSP. It covers the OPTIONS, ANNOUNCE,
 * PLAY and TEARDOWN path and the values it writes to Constant. Receiver handlers are swapped in to
 * return other codes or no reply. Further tests cover heartbeat counting, thread shutdown,
 * moderator control posted on EventBus, and header parsing. The listener records message and error
 * codes that the tests poll with await. Each test starts a fresh Receiver with cleared Constant
 * session fields, and tearDown closes the client and stops the receiver.
 */
package com.talrarex.client.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrarex.client.constant.Constant;
import com.talrarex.client.rtsp.event.IRtspEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import receiver.LrtspReply;
import receiver.Receiver;

/** The LRTSP control link between RtspClient and the receiver stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RtspLinkTest {
    private Receiver receiver;
    private RtspClient client;
    private final List<Integer> messages = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final List<Integer> controlEvents = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        receiver = new Receiver("TestTV", 0, 0, 0).start();
        Constant.serverip = "127.0.0.1";
        Constant.PORT_RTSP = receiver.rtspPort();
        Constant.ssrc = "";
        Constant.session = "";
        Constant.shareCode = "";
    }

    @After
    public void tearDown() {
        if (client != null) client.close();
        receiver.stop();
    }

    /**
     * Local port 0 lets the socket take any free port.
     */
    private void connect() {
        connect(0);
    }

    private void connect(int localPort) {
        // The previous client is closed first, so at most one client talks to the receiver at a
        // time.
        if (client != null) client.close();
        client = new RtspClient(new InetSocketAddress(Constant.serverip, Constant.PORT_RTSP),
                new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort), "lrtsp://" + Constant.serverip);
        client.setEventListener(new IRtspEvent() {
            @Override public void onRtspResponse(Response response) { }
            // Message 36 is left out, so assertions on messages see only the other codes.
            @Override public void onRtspMessage(int message) { if (message != 36) messages.add(message); }
            @Override public void onRtspError(int error) { errors.add(error); }
        });
        client.start();
    }

    private static void await(List<Integer> list, int value) throws InterruptedException {
        // The check is bounded at 100 tries of 50 ms, about 5 s, and the failure text includes the
        // list as it stood.
        for (int i = 0; i < 100 && !list.contains(value); i++) Thread.sleep(50);
        assertTrue(list + " lacks " + value, list.contains(value));
    }

    @Test
    public void optionsReplyLandsThenAnnounceSetupPlay() throws Exception {
        connect();
        // Message 20 is awaited before checking what the OPTIONS reply stored. The ssrc, media and
        // RTCP ports, and ips in Constant must match the receiver's.
        await(messages, 20);
        assertNotNull(receiver.awaitLog("OPTIONS: phone", 2000));
        assertEquals(receiver.sessionBySsrc(Constant.ssrc).ssrc, Constant.ssrc);
        assertEquals(receiver.media.server.getLocalPort(), Constant.PORT_TCP);
        assertEquals(receiver.rtcp.server.getLocalPort(), Constant.PORT_RTCP);
        assertTrue(Constant.ips.contains("127.0.0.1"));

        client.requestAnnounce();
        await(messages, 22);
        assertNotNull(receiver.awaitLog("PLAY: ", 2000));
        assertEquals(receiver.sessionBySsrc(Constant.ssrc).session, Constant.session);

        client.requestTeardown();
        assertNotNull(receiver.awaitLog("TEARDOWN", 2000));
        // Constant.ssrc is cleared on the client's thread, so it is polled for up to 2 s.
        for (int i = 0; i < 40 && !"".equals(Constant.ssrc); i++) Thread.sleep(50);
        assertEquals("", Constant.ssrc);
    }

    @Test
    public void busyAndBadRepliesReachTheListener() throws Exception {
        // A registered handler replaces the receiver's OPTIONS reply. 501 "Busy" must give message
        // 32, and 404 must give error 4 from a new client.
        receiver.register("OPTIONS", (q, s) -> new LrtspReply(501, "Busy"));
        connect();
        await(messages, 32);

        receiver.register("OPTIONS", (q, s) -> new LrtspReply(404, "Not_Found"));
        connect();
        await(errors, 4);
    }

    @Test
    public void heartbeatLossIsError2AndAcksResetIt() throws Exception {
        connect();
        await(messages, 20);
        // The client's own timer is stopped so heartbeats run only when the test calls them.
        client.stopTimer();
        HeartbeatTask heartbeat = new HeartbeatTask(client);
        for (int i = 0; i < 4; i++) {
            heartbeat.run();
            // After each beat the test waits up to 10 s for the ACTIVE reply to bring retryCount
            // back to 0.
            for (int j = 0; j < 400 && client.retryCount > 0; j++) Thread.sleep(25);
        }
        assertEquals(0, client.retryCount);
        assertTrue(errors.isEmpty());

        // A null reply means ACTIVE is never answered. Four beats run back to back must leave
        // retryCount at 4 and exactly one error 2.
        receiver.register("ACTIVE", (q, s) -> null);
        for (int i = 0; i < 4; i++) heartbeat.run();
        assertEquals(4, client.retryCount);
        assertEquals(List.of(2), errors);
    }

    /** The receiver closing the link, refusing it, or a local port in use each end the client's thread. */
    @Test
    public void closedRefusedOrUnboundLinkEndsTheClientThread() throws Exception {
        connect();
        await(messages, 20);
        // Case one: the receiver stops and closes the link.
        receiver.stop();
        client.join(3000);
        assertFalse(client.isAlive());

        // Case two: the receiver is already stopped, so the connection is refused and error 2 is
        // reported.
        connect();
        await(errors, 2);
        client.join(3000);
        assertFalse(client.isAlive());

        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Case three: binding the local side to a port that is already in use must give error
            // 5.
            connect(taken.getLocalPort());
            await(errors, 5);
            client.join(3000);
            assertFalse(client.isAlive());
        }
    }

    /**
     * This subscriber is registered only in the moderator test and unregistered in its finally
     * block.
     */
    @Subscriber(tag = "handleModeratorControlEvent")
    public void onModeratorControl(Integer type) {
        controlEvents.add(type);
    }

    @Test
    public void moderatorControlAnswersArePosted() throws Exception {
        EventBus.getDefault().register(this);
        try {
            connect();
            await(messages, 20);
            // The OPTIONS reply must already have set hasModeratorControl.
            assertTrue(Constant.hasModeratorControl);
            receiver.moderator = true;
            client.requestModeratorControl(1, 0);
            assertNotNull(receiver.awaitLog("reply 200 to MODERATOR_CONTROL", 2000));
            receiver.command("grant");
            // The main looper is idled in the loop so that events delivered through it reach the
            // subscriber. The answer to the request and then the grant must arrive as 2 then 1.
            for (int i = 0; i < 100 && controlEvents.size() < 2; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(List.of(2, 1), controlEvents);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void replyHeadersParseWithColonOrEquals() {
        // Headers may be "key:value" or use '='. The value of width=integer=1920 is read as 1920,
        // and Transport yields the three ports. Parsing writes these into Constant as well as into
        // the Response.
        Response r = Response.parseResponse("LRTSP/2.0 200 OK\r\nSSRC:12345678\r\nwidth=integer=1920\r\n"
                + "Transport:rtp_port=5001;rtcp_port=5002;control_port=5003\r\nConnection:ACTIVE\r\nShowCount:2\r\n");
        assertEquals("12345678", r.ssrc);
        assertEquals("ACTIVE", r.connection);
        assertEquals(2, r.showCount);
        assertEquals(1920, Constant.reverse_cast_width);
        assertEquals(5001, Constant.PORT_TCP);
        assertEquals(5002, Constant.PORT_RTCP);
        assertEquals(5003, Constant.PORT_CONTROL);
    }
}

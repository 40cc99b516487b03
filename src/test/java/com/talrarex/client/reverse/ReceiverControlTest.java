/*
 * Checks the control link from the receiver back to the phone: a receiver touch turned into an
 * accessibility gesture, app-list and volume replies that arrive over several TCP reads, and a
 * touch reader that stops at end of stream. Replies are posted on EventBus tags and gathered in
 * got. Tests wait with TestReceiver.idleUntil, which runs the main looper until the expected count
 * appears. The Constant statics set here are global, so CAST_REVERSE_CONTROL is set back in
 * finally.
 */
package com.talrarex.client.reverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accessibilityservice.GestureDescription;

import androidx.constraintlayout.motion.widget.b;

import com.talrarex.client.GlobalActionBarService;
import com.talrarex.client.XbhApplication;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.entity.Event;
import com.talrarex.client.event.VolumeEvent;
import com.talrarex.client.reverse.server.TouchReadRunnable;
import com.talrarex.client.reverse.server.TouchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the receiver sends back on the control link: touches for the phone, app list and volume replies. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverControlTest {
    /**
     * Subscribers add to this list while the test thread reads it, so it is a
     * CopyOnWriteArrayList. Tests index it by arrival order.
     */
    private final List<Object> got = new CopyOnWriteArrayList<>();

    /**
     * Each Replies is an inner instance, so it fills only the got list of the test object that
     * registered it.
     */
    public class Replies {
        @Subscriber(tag = "RemoteControllerMsg")
        public void apps(String json) {
            got.add(json);
        }

        @Subscriber(tag = "VolumeEventMsg")
        public void volume(VolumeEvent e) {
            got.add(e);
        }

        @Subscriber(tag = "handleEvent")
        public void touch(Event e) {
            got.add(e);
        }
    }

    /** J7: a touch from the receiver reaches the accessibility service, which plays it as a gesture. */
    @Test
    public void receiverTouchBecomesGesture() throws Exception {
        // Building TestReceiver runs OPTIONS and DESCRIBE through the app's parser, which sets the
        // Constant ports that TouchServer later connects to.
        TestReceiver receiver = new TestReceiver();
        try {
            // The flag is set before the service is connected and cleared in finally, because
            // Constant is shared by every test in the JVM.
            Constant.CAST_REVERSE_CONTROL = true;
            GlobalActionBarService service = Robolectric.setupService(GlobalActionBarService.class);
            // Invoked through reflection with access forced, so the service runs its connect step
            // as the system would.
            Method connected = GlobalActionBarService.class.getDeclaredMethod("onServiceConnected");
            connected.setAccessible(true);
            connected.invoke(service);
            TouchServer server = new TouchServer();
            server.setAccept(true);
            server.startServer();
            receiver.awaitControlLink();
            Thread.sleep(100);

            // Three touches with actions 0, 2 and 1 must add up to exactly one dispatched gesture
            // holding one stroke.
            receiver.control().sendTouch(0, 32767, 32767);
            receiver.control().sendTouch(2, 40000, 32767);
            receiver.control().sendTouch(1, 40000, 32767);
            TestReceiver.idleUntil(() -> Shadows.shadowOf(service).getGesturesDispatched().size() == 1);
            GestureDescription gesture = Shadows.shadowOf(service).getGesturesDispatched().get(0).description();
            assertEquals(1, gesture.getStrokeCount());
            server.stopServer();
        } finally {
            Constant.CAST_REVERSE_CONTROL = false;
            receiver.close();
        }
    }

    /** Replies split over several TCP reads are still read whole; volume is [6][current][max]. */
    @Test
    public void readsSplitAppListAndVolumeReplies() throws Exception {
        EventBus.getDefault().register(new Replies());
        String json = "[{\"name\":\"A\",\"icon\":\"\",\"packageName\":\"p.a\",\"iconId\":0}]";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // Backlog 1 on an ephemeral loopback port; this socket plays the receiver's control port
        // that TouchServer dials.
        try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Constant.serverip = "127.0.0.1";
            Constant.ssrc = "12345678";
            Constant.PORT_CONTROL = fake.getLocalPort();
            TouchServer server = new TouchServer();
            server.setAccept(true);
            server.startServer();
            try (Socket link = fake.accept()) {
                // The phone opens the link with its ssrc as a big-endian int, since
                // DataInputStream.readInt reads big-endian, so "12345678" arrives as 12345678.
                assertEquals(12345678, new DataInputStream(link.getInputStream()).readInt());
                Thread.sleep(100);
                OutputStream out = link.getOutputStream();
                // An app-list reply is type 4 followed by the body length. The JSON is 55 bytes,
                // so the length sits in the last header byte and the two before it are 0.
                out.write(new byte[]{4, 0, 0, (byte) body.length});
                // Only 10 of the 55 body bytes are sent before a pause, so the reader must wait
                // for the remaining 45.
                out.write(body, 0, 10);
                out.flush();
                Thread.sleep(100);
                out.write(body, 10, body.length - 10);
                // The rest of the body and the first two volume bytes, [6][3], go in one write.
                // The max byte follows after a pause, so the volume reply is split as well.
                out.write(new byte[]{6, 3});
                out.flush();
                Thread.sleep(100);
                out.write(10);
                out.flush();
                TestReceiver.idleUntil(() -> got.size() == 2);
            }
            // The app list was sent first, so it is got[0], and the volume is got[1] with current
            // 3 and max 10.
            assertEquals(json, got.get(0));
            VolumeEvent volume = (VolumeEvent) got.get(1);
            assertEquals(10, volume.getMaxVolume());
            assertEquals(3, volume.getVolume());
            server.stopServer();
        }
    }

    /** A touch split over two TCP reads is read whole; the stream ending right after a touch's type byte ends the reader. */
    @Test
    public void readsSplitTouchAndStopsAtEndOfStream() throws Exception {
        EventBus.getDefault().register(new Replies());
        Constant.CAST_REVERSE_CONTROL = true;
        // The phone socket feeds the reader, and the accepted link is the side the test writes to.
        try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket phone = new Socket(InetAddress.getLoopbackAddress(), fake.getLocalPort());
             Socket link = fake.accept()) {
            TouchReadRunnable reader = new TouchReadRunnable(phone);
            reader.setReceiveIsRun(true);
            OutputStream out = link.getOutputStream();
            // The first write stops in the middle of a touch, so the first readData call blocks
            // until the helper thread sends the rest.
            out.write(new byte[]{0, 1, 0, 2, (byte) 0xff});
            out.flush();
            new Thread(() -> {
                try {
                    Thread.sleep(100);
                    // The last 0 is the type byte of a next touch. shutdownOutput then ends the
                    // stream right after it.
                    out.write(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, 0});
                    link.shutdownOutput();
                } catch (Exception e) {
                    // Runnable cannot throw checked exceptions, so they are rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }).start();
            // Each readData call here handles one message on the test thread. This call returns
            // with the touch, and the one below meets the end of stream and clears the run flag.
            reader.readData();
            TestReceiver.idleUntil(() -> got.size() == 1);
            Event touch = (Event) got.get(0);
            assertEquals(2, touch.getAction());
            assertEquals(b.getScreenWidth(XbhApplication.getInstance()), touch.getX());
            assertEquals(b.getScreenHeight(XbhApplication.getInstance()), touch.getY());

            reader.readData();
            assertFalse(reader.isReceiveIsRun());
        } finally {
            Constant.CAST_REVERSE_CONTROL = false;
        }
    }
}

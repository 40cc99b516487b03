/*
 * Runs PlayerActivity, the reverse-cast viewer, against a TestReceiver that serves a stream and a
 * control link. open() builds the activity and calls its TextureView listener with a 100×100
 * SurfaceTexture, so playback can start without a real display. The tests check four things: the
 * stream centres the view, a disconnect ends the activity, touches and sidebar keys become 8-byte
 * control packets, and the activity closes on the 15 s no-frame timeout and on some RTSP error
 * codes. "PlayerCode" events are collected in playerCodes.
 */
package com.talrarex.client.reverse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.talrarex.client.R;
import com.talrarex.client.constant.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private TestReceiver receiver;
    /**
     * A list that can be read safely while EventBus posts may still be arriving from other
     * threads.
     */
    private final List<Integer> playerCodes = new CopyOnWriteArrayList<>();

    public class PlayerCodes {
        @Subscriber(tag = "PlayerCode")
        public void on(int code) {
            playerCodes.add(code);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Environment.isExternalStorageManager() reads the first external storage dir
        ShadowEnvironment.addExternalDir("sdcard");
        receiver = new TestReceiver();
        EventBus.getDefault().register(new PlayerCodes());
    }

    @After
    public void tearDown() throws Exception {
        receiver.close();
    }

    private PlayerActivity open() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        TextureView view = activity.findViewById(R.id.textureView);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        return activity;
    }

    /** J1: the receiver's stream reaches the decoder, which sizes the view; the viewer closes when the stream ends. */
    @Test
    public void showsReverseStreamAndClosesOnDisconnect() throws Exception {
        // The width setting holds its starting value before any viewer opens.
        assertEquals(256, Constant.reverse_cast_width);
        PlayerActivity activity = open();
        TextureView view = activity.findViewById(R.id.textureView);
        // Passes once the receiver has sent more than one packet and the decoder has given the
        // view centred FrameLayout parameters.
        TestReceiver.idleUntil(() -> receiver.stream().sent.get() > 1
                && view.getLayoutParams() instanceof FrameLayout.LayoutParams
                && ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity == Gravity.CENTER);
        assertTrue(playerCodes.contains(0));

        receiver.stream().disconnect();
        TestReceiver.idleUntil(activity::isFinishing);
    }

    /** J2: touches on the picture go out as type-0 packets scaled to 0..65535 and clamped; sidebar keys as type 3. */
    @Test
    public void sendsTouchesAndKeys() throws Exception {
        PlayerActivity activity = open();
        receiver.awaitControlLink();
        Thread.sleep(100); // the phone's writer thread starts right after the ssrc
        TextureView view = activity.findViewById(R.id.textureView);
        int w = view.getMeasuredWidth(), h = view.getMeasuredHeight();
        long t = SystemClock.uptimeMillis();
        // The move and up events fall outside the view, at x = w+50 and y = -5, to test clamping.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2f, h / 4f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, w + 50, -5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w + 50, -5, 0));
        // The scale cancels w and h: x = (int)(32767.5) = 32767 and y = (int)(16383.75) = 16383
        // for any view size.
        int x = (int) (w / 2f * 65535 / w), y = (int) (h / 4f * 65535 / h);
        // The packet layout is type 0, then 1, then the action in byte 3 (0 down, 2 move, 1 up),
        // then big-endian x and y.
        assertArrayEquals(new byte[]{0, 1, 0, 0, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y}, receiver.next());
        // Out-of-range values clamp to the edges: x becomes 0xffff and y = -5 becomes 0.
        assertArrayEquals(new byte[]{0, 1, 0, 2, (byte) 0xff, (byte) 0xff, 0, 0}, receiver.next());
        assertArrayEquals(new byte[]{0, 1, 0, 1, (byte) 0xff, (byte) 0xff, 0, 0}, receiver.next());

        activity.findViewById(R.id.btnTask).performClick();
        // A sidebar key goes out as type 3 with its key code in byte 1 and zeros after it.
        assertArrayEquals(new byte[]{3, (byte) 187, 0, 0, 0, 0, 0, 0}, receiver.next());
    }

    /** The viewer gives up 15 s after opening when no frame comes, and closes on the listed RTSP errors only. */
    @Test
    public void closesAfter15sWithoutFrameAndOnRtspErrors() throws Exception {
        // This socket never answers, so no frame ever arrives; PORT_TCP points the viewer at it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Constant.PORT_TCP = silent.getLocalPort();
            PlayerActivity activity = open();
            // At 14 s the viewer is still open; the 15th second ends it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
            assertFalse(activity.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(activity.isFinishing());

            PlayerActivity second = open();
            // Code 3 is not on the viewer's list and leaves it open; code 21 closes it.
            EventBus.getDefault().post(3, "RtspErrorCode");
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(second.isFinishing());
            EventBus.getDefault().post(21, "RtspErrorCode");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(second.isFinishing());
        }
    }
}

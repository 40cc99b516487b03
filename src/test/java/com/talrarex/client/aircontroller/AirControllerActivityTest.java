/*
 * Exercises the remote-control screen against a local receiver. setUp builds the activity, waits
 * for its control link and consumes the volume request it sends after 1.5 s, so every test starts
 * with an empty receive queue. Each command is an 8-byte message whose first byte is its type. The
 * tests press views or dispatch synthetic MotionEvents and compare the next message byte for byte.
 * The controller field is kept so tearDown can destroy the same activity.
 */
package com.talrarex.client.aircontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.talrarex.client.R;
import com.talrarex.client.aircontroller.activity.AirAppActivity;
import com.talrarex.client.aircontroller.activity.AirControllerActivity;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.reverse.TestReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AirControllerActivityTest {
    private TestReceiver receiver;
    private ActivityController<AirControllerActivity> controller;
    private AirControllerActivity activity;

    @Before
    public void setUp() throws Exception {
        receiver = new TestReceiver();
        // Nothing publishes a server before this build, so the link comes from the activity
        // itself, and awaitControlLink follows the build.
        controller = Robolectric.buildActivity(AirControllerActivity.class).setup();
        activity = controller.get();
        receiver.awaitControlLink();
        Thread.sleep(100);
        // after 1.5 s the screen measures its pad area and asks for the volume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Only the type byte is checked; the receiver's reply is what the volume bar shows later.
        assertEquals(6, receiver.next()[0]);
    }

    @After
    public void tearDown() throws Exception {
        // onDestroy stops the TouchServer and clears TouchServerHolder: left held, it would answer later screens
        controller.destroy();
        receiver.close();
    }

    /**
     * Down time and event time are the same instant and meta state is 0, so each call yields a
     * fresh single-pointer event.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** J3: touch pad (type 0), mouse pad (type 1), d-pad/home keys (type 3), volume shown and set (debounced 200 ms). */
    @Test
    public void padsKeysAndVolume() throws Exception {
        SeekBar volume = activity.findViewById(R.id.controller_voice_seek);
        // The reply arrives on another thread, so the bar is polled until it shows maximum 15 and
        // level 7.
        TestReceiver.idleUntil(() -> volume.getMax() == 15 && volume.getProgress() == 7);

        View container = activity.findViewById(R.id.air_control_fragment_container);
        // Pad coordinates are scaled against the fragment container, so its measured size is the
        // reference for the expected bytes.
        int w = container.getMeasuredWidth(), h = container.getMeasuredHeight();
        touch(activity.findViewById(R.id.layout_touchpad), MotionEvent.ACTION_DOWN, w, 0);
        // A down at (w, 0): bytes 4-5 hold x scaled to 0..65535 big-endian, here w*65535/w = 65535
        // = 0xffff, and y is 0. Byte 3 holds the MotionEvent action, 0 for down.
        assertArrayEquals(new byte[]{0, 1, 0, 0, (byte) 0xff, (byte) 0xff, 0, 0}, receiver.next());

        activity.findViewById(R.id.tab_control_mouse).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        touch(activity.findViewById(R.id.layout_cursor), MotionEvent.ACTION_MOVE, w / 2f, h);
        // This uses the same scaling for the half-width move. For example, w = 1000 gives
        // 500*65535/1000 = 32767 after truncation, and y at h gives 0xffff.
        int x = (int) (w / 2f * 65535 / w);
        // Byte 3 is 2, the value of ACTION_MOVE, and byte 1 is 0 here, where the touch pad sent 1.
        assertArrayEquals(new byte[]{1, 0, 0, 2, (byte) (x >> 8), (byte) x, (byte) 0xff, (byte) 0xff}, receiver.next());

        activity.findViewById(R.id.tab_control_key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The view is looked up by a raw resource id, which only matches while the generated R
        // values stay the same.
        activity.findViewById(2131296636).performClick();
        assertArrayEquals(new byte[]{3, 19, 0, 0, 0, 0, 0, 0}, receiver.next());
        activity.findViewById(R.id.air_control_home).performClick();
        // Key messages put the key code in byte 1; 3 is Android's KEYCODE_HOME.
        assertArrayEquals(new byte[]{3, 3, 0, 0, 0, 0, 0, 0}, receiver.next());

        // Calling the listener directly with fromUser true skips any touch handling on the bar.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(volume).getOnSeekBarChangeListener();
        listener.onProgressChanged(volume, 5, true);
        listener.onProgressChanged(volume, 9, true);
        // Two changes within the 200 ms window must collapse into one message carrying the last
        // value, 9.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertArrayEquals(new byte[]{7, 9, 0, 0, 0, 0, 0, 0}, receiver.next());
        // Waiting 300 ms and getting nothing proves the earlier value 5 was never sent.
        assertNull(receiver.control().received.poll(300, TimeUnit.MILLISECONDS));
    }

    /** J3: an empty app slot opens the picker for that slot, the pick is stored, and then a tap opens the app. */
    @Test
    public void appSlotPicksAndOpensApp() throws Exception {
        activity.findViewById(R.id.tab_control_key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View slot = activity.findViewById(R.id.air_control_one_key);
        // With the slot still empty, this tap must start the picker instead of sending anything to
        // the receiver.
        touch(slot, MotionEvent.ACTION_DOWN, 1, 1);
        touch(slot, MotionEvent.ACTION_UP, 1, 1);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AirAppActivity.class.getName(), picker.getComponent().getClassName());
        // The slot's view id travels as keyId so the result can be matched to the slot that asked.
        assertEquals(R.id.air_control_one_key, picker.getIntExtra("keyId", 0));

        String app = "{\"name\":\"Files\",\"icon\":\"\",\"packageName\":\"org.receiver.files\",\"iconId\":1}";
        // receiveResult delivers the picked app as JSON together with the same keyId.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("app", app).putExtra("keyId", R.id.air_control_one_key));
        // The pick is persisted as the raw JSON string under the slot's preference key.
        assertEquals(app, SharedPreferencesUtil.getData("CUSTOM_KEY_ONE", ""));

        touch(slot, MotionEvent.ACTION_DOWN, 1, 1);
        touch(slot, MotionEvent.ACTION_UP, 1, 1);
        byte[] open = receiver.next();
        // Type 5 is the open-app message, with the same layout the app picker uses: length in byte
        // 1 and the UTF-8 name from byte 2.
        assertEquals(5, open[0]);
        assertEquals("org.receiver.files", new String(open, 2, open[1], StandardCharsets.UTF_8));
    }
}

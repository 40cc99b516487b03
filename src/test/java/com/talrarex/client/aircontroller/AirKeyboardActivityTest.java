/*
 * Tests the remote-keyboard screen. Typed text goes to the receiver as one delayed message, and
 * DEL on an empty field becomes a key message. Touches on the page become cursor moves scaled to
 * the page's current size, and a posted finish survives a touch. The link tests publish a
 * TouchServer through TouchServerHolder before building the activity; the finish test reaches
 * private members by reflection and needs no link.
 */
package com.talrarex.client.aircontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.talrarex.client.R;
import com.talrarex.client.aircontroller.activity.AirKeyboardActivity;
import com.talrarex.client.aircontroller.TouchServerHolder;
import com.talrarex.client.reverse.TestReceiver;
import com.talrarex.client.reverse.server.TouchServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AirKeyboardActivityTest {
    private TestReceiver receiver;

    @After
    public void tearDown() throws Exception {
        TouchServerHolder.setServer(null);
        if (receiver != null) receiver.close();
    }

    /** Starts the receiver stand-in and the touch link to it, as the main screen does once connected. */
    private void linkReceiver() throws Exception {
        receiver = new TestReceiver();
        TouchServer server = new TouchServer();
        server.startServer();
        TouchServerHolder.setServer(server);
        receiver.awaitControlLink();
        Thread.sleep(100);
    }

    /** J5: typed text goes out once the 2 s fade ends; DEL on an empty field sends key 67. */
    @Test
    public void sendsTextAfterTypingStopsAndDelOnEmpty() throws Exception {
        linkReceiver();

        AirKeyboardActivity activity = Robolectric.buildActivity(AirKeyboardActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.keyboard_et);
        input.setText("hello");
        // 2100 ms passes the 2 s delay with a margin, so the send has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The message is an 8-byte header (type 8, text length 5 in byte 1, six zero bytes)
        // followed by the raw characters, 13 bytes in all.
        assertArrayEquals(new byte[]{8, 5, 0, 0, 0, 0, 0, 0, 'h', 'e', 'l', 'l', 'o'}, receiver.next());
        // The field is emptied after sending, which puts the next DEL on the empty-field path.
        assertEquals("", input.getText().toString());

        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        // Key messages carry the Android key code in byte 1; 67 is KEYCODE_DEL.
        assertArrayEquals(new byte[]{3, 67, 0, 0, 0, 0, 0, 0}, receiver.next());
    }

    /** After the keyboard shrinks the page, a touch at its bottom edge is the bottom of the remote screen. */
    @Test
    public void mouseFollowsThePageSizeAfterTheKeyboardResizesIt() throws Exception {
        linkReceiver();

        AirKeyboardActivity activity = Robolectric.buildActivity(AirKeyboardActivity.class).setup().get();
        // Idling first lets the initial layout finish, so the decor view has its full size.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // Half the height mimics a soft keyboard shrinking the window.
        int width = decor.getWidth(), height = decor.getHeight() / 2;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // The new size only takes effect after measure and then layout, and the touch below relies
        // on it.
        decor.layout(0, 0, width, height);
        View root = activity.findViewById(R.id.keyboard_root_layout);
        // A y equal to the root's new height is its bottom edge, which must map to the bottom of
        // the remote screen.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight(), 0);
        root.dispatchTouchEvent(down);
        byte[] move = receiver.next();
        assertEquals(1, move[0]);
        // Bytes 6-7 are y big-endian. 0xffff is the full 65535, so the scale used the shrunken
        // height, not the original one.
        assertEquals((byte) 0xff, move[6]);
        assertEquals((byte) 0xff, move[7]);
    }

    /** A touch within 300 ms of the keyboard closing keeps the screen's pending finish. */
    @Test
    public void touchKeepsTheFinishPostedWhenTheKeyboardCloses() throws Exception {
        AirKeyboardActivity activity = Robolectric.buildActivity(AirKeyboardActivity.class).setup().get();
        // The private names handler, finishTask and showCursorAt are looked up by string, so
        // renaming them breaks this test at run time, not at compile time.
        Field handler = AirKeyboardActivity.class.getDeclaredField("handler");
        Field finishTask = AirKeyboardActivity.class.getDeclaredField("finishTask");
        handler.setAccessible(true);
        finishTask.setAccessible(true);
        ((Handler) handler.get(activity)).postDelayed((Runnable) finishTask.get(activity), 300);
        Method touch = AirKeyboardActivity.class.getDeclaredMethod("showCursorAt", int.class, int.class);
        touch.setAccessible(true);
        // The touch path is driven directly through showCursorAt and must leave the queued finish
        // in place.
        touch.invoke(activity, 10, 10);
        // 400 ms passes the 300 ms delay, so the finish has run unless the touch removed it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(activity.isFinishing());
    }
}

/*
 * Checks the air-mouse screen, which turns rotation-vector sensor readings into cursor moves on
 * the receiver. Each test links a TouchServer through TouchServerHolder and registers a fake
 * rotation sensor with the shadow SensorManager before building the activity. It then feeds
 * quaternion readings and reads the messages the receiver got. On start the screen sends a down
 * and then an up at the centre of its area, before any sensor move.
 */
package com.talrarex.client.aircontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.talrarex.client.aircontroller.activity.AirMouseActivity;
import com.talrarex.client.aircontroller.TouchServerHolder;
import com.talrarex.client.reverse.TestReceiver;
import com.talrarex.client.reverse.server.TouchServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AirMouseActivityTest {
    private TestReceiver receiver;

    @After
    public void tearDown() throws Exception {
        TouchServerHolder.setServer(null);
        receiver.close();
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

    /** J4: opening taps the centre of the mouse area; turning the phone moves the cursor as a type-1 hover move. */
    @Test
    public void tapsCentreAndMovesCursorWithRotation() throws Exception {
        linkReceiver();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The sensor is registered before the activity is built, so it is present when the screen
        // starts.
        shadowOf(sensors).addSensor(rotation);

        AirMouseActivity activity = Robolectric.buildActivity(AirMouseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The view is looked up by a raw resource id, valid only while the generated R values stay
        // the same.
        View area = activity.findViewById(2131296695);
        // Width is halved with integer division before scaling. For example, width 101 gives
        // 50*65535/101 = 32443 after truncation, and the screen must compute the same value to
        // match.
        int x = (int) (area.getMeasuredWidth() / 2 * 65535f / area.getMeasuredWidth());
        int y = (int) (area.getMeasuredHeight() / 2 * 65535f / area.getMeasuredHeight());
        // The expected message has type 0, byte 1 set to 1 and action 0 in byte 3, with x and y
        // big-endian in bytes 4-7.
        byte[] centre = {0, 1, 0, 0, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y};
        assertArrayEquals(centre, receiver.next());
        // The second message is the same point with action 1 (up), completing the tap.
        centre[3] = 1;
        assertArrayEquals(centre, receiver.next());

        // heading 0, then turned by 2 degrees about the vertical axis
        for (double deg : new double[]{0, 2}) {
            // A turn about the vertical z axis by deg is the quaternion (0, 0, sin(deg/2),
            // cos(deg/2)); the fifth value, the heading accuracy, is 0.
            double half = Math.toRadians(deg) / 2;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                    .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half), 0}).build());
        }
        byte[] move = receiver.next();
        assertEquals(1, move[0]);
        assertEquals(2, move[3]);
        // The first reading sets the reference heading. Only the high byte of x is compared, so
        // the 2 degree turn must shift x far enough to change it.
        assertNotEquals(centre[4], move[4]);
    }

    /** Turning across heading ±180 while tilting slightly moves the cursor a little, not to the edge. */
    @Test
    public void headingAcross180MovesTheShortWay() throws Exception {
        linkReceiver();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        Robolectric.buildActivity(AirMouseActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The centre down is skipped; the up that follows is kept as the reference point.
        receiver.next();
        byte[] centre = receiver.next();

        // heading 179 level, then heading -179 tilted by 1 degree
        double[][] turns = {{-179, 0}, {179, 1}};
        for (double[] turn : turns) {
            // z is half the heading angle and x is half the tilt angle, both in radians.
            double z = Math.toRadians(turn[0]) / 2, x = Math.toRadians(turn[1]) / 2;
            // The four values are the product of a z rotation by the heading and an x rotation by
            // the tilt: (cos z sin x, sin z sin x, cos x sin z, cos z cos x).
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                    .setValues(new float[]{(float) (Math.cos(z) * Math.sin(x)), (float) (Math.sin(z) * Math.sin(x)),
                            (float) (Math.cos(x) * Math.sin(z)), (float) (Math.cos(z) * Math.cos(x)), 0}).build());
        }
        byte[] move = receiver.next();
        // Bytes 4-5 are read back as an unsigned big-endian x; masking with 0xff stops bytes above
        // 127 from sign-extending.
        int centreX = (centre[4] & 0xff) << 8 | (centre[5] & 0xff);
        int moveX = (move[4] & 0xff) << 8 | (move[5] & 0xff);
        // Headings -179 and 179 differ by 358 degrees raw but by 2 the short way. The cursor must
        // therefore land at a larger x than the centre without reaching the edge value 65535.
        assertTrue("x " + moveX + " from centre " + centreX, moveX > centreX && moveX < 65535);
    }
}

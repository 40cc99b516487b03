/*
 * Tests the camera frame path piece by piece: an image reaches CameraPreview's frame listener,
 * becomes NV21, is rotated by the preview's rotation and reaches the shared H264Encoder as NV12.
 * setUp registers fake cameras and copying codecs, then starts the singleton encoder with a
 * listener that records each output, so the recorded bytes are the converted frame itself.
 * tearDown stops and releases that singleton and clears the codecs, so the next test does not
 * start with a running encoder. Other tests cover the converter alone, the rotation rules and
 * releasing the camera from its own thread.
 */
package com.talrarex.client.camera2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceView;

import com.talrarex.client.activity.FileUploadActivity;
import com.talrarex.client.entity.FileInfo;
import com.talrarex.client.image.YuvImageConverter;

import media.screencast.sdk.encode.video.MediaEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The camera frame rules: YUV planes to NV21, the rotations, NV21 to NV12 for the encoder, still naming, release. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFakes.FeedingImageReader.class)
public class CameraFrameRulesTest {
    // 4x2 image: Y 0..7, chroma pairs (V 100, U 200) and (V 101, U 201).
    private static final byte[] Y = {0, 1, 2, 3, 4, 5, 6, 7};
    private static final byte[] VU = {100, (byte) 200, 101, (byte) 201};

    private Activity activity;
    private CameraPreview preview;
    /**
     * A copy-on-write list lets the encoder callback add frames while the test reads them, without
     * locking.
     */
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraFakes.addCameras(activity, 640, 480);
        CameraFakes.addCopyingCodecs();
        preview = new CameraPreview(activity, new SurfaceView(activity).getHolder());
        H264Encoder encoder = H264Encoder.getInstance();
        encoder.setSize(2, 4);
        encoder.setFrameListener(new MediaEncoder.EncodedFrameListener() {
            @Override public void onEncodedFrame(byte[] data, boolean keyFrame) { frames.add(data); }
            @Override public void onCodecConfig(byte[] sps, byte[] pps) { }
            @Override public int getMode() { return 0; }
        });
        encoder.start();
    }

    @After
    public void tearDown() {
        H264Encoder.getInstance().setFrameListener(null);
        H264Encoder.getInstance().stop();
        H264Encoder.getInstance().release();
        ShadowMediaCodec.clearCodecs();
    }

    private byte[] encode(int rotation) {
        // rotation is a private field set by reflection, so the frame path is tested without
        // orientation events.
        ReflectionHelpers.setField(preview, "rotation", rotation);
        // Row padding (stride 6) is stripped; chroma goes out as U,V pairs.
        CameraFakes.FeedingImageReader.next = CameraFakes.semiPlanar(4, 2, 6, Y, VU);
        frames.clear();
        // The reader passed in only serves as an argument; the shadow hands back next whatever
        // reader asks.
        preview.onImageAvailableListener.onImageAvailable(ImageReader.newInstance(4, 2, 35, 2));
        // Conversion and encoding finish inside onImageAvailable, so exactly one frame must be
        // recorded when it returns.
        assertEquals(1, frames.size());
        return frames.get(0);
    }

    @Test
    public void framesAreRotatedAndReachTheEncoderAsNv12() {
        // At 0 the Y bytes pass through unchanged and each VU pair is swapped to UV: (100, 200)
        // becomes (200, 100).
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, (byte) 200, 100, (byte) 201, 101}, encode(0));
        // At 90 the 4x2 image becomes 2x4, turned clockwise. The first output row is (4, 0): the
        // bottom and then the top pixel of column 0.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, (byte) 200, 100, (byte) 201, 101}, encode(90));
        // At 180 both the Y bytes and the chroma pairs come out in reverse order.
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, (byte) 201, 101, (byte) 200, 100}, encode(180));
        // At 270 the turn is counter-clockwise, so the first row is (3, 7), column 3 read top to
        // bottom. The chroma pairs come out last-first, as at 180.
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, (byte) 201, 101, (byte) 200, 100}, encode(270));
    }

    @Test
    public void planarChromaKeepsItsLastByte() {
        // Separate U and V planes whose rows are padded (stride 3, padding 99).
        Image image = CameraFakes.planar(4, 2, Y, new byte[]{(byte) 200, (byte) 201, 99}, new byte[]{100, 101, 99}, 3);
        // toYuv420 returns NV21 (V before U) and drops the padding byte 99 of each chroma row,
        // while keeping each plane's final real byte, 201 and 101.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 100, (byte) 200, 101, (byte) 201}, YuvImageConverter.toYuv420(image));
    }

    @Test
    public void orientationAndCameraSwitchSetTheRotation() {
        // On the back camera, whose sensor sits at 90, device orientation 0 gives rotation 90 and
        // orientation 90 gives 180.
        preview.onOrientationChanged(0);
        assertEquals(90, preview.getRotation());
        preview.onOrientationChanged(90);
        assertEquals(180, preview.getRotation());
        // Switching cameras keeps the current rotation until the next orientation event.
        preview.switchCamera();
        assertEquals(180, preview.getRotation());
        // On the front camera, whose sensor sits at 270, orientation 0 gives 270.
        preview.onOrientationChanged(0);
        assertEquals(270, preview.getRotation());
    }

    /**
     * The timeout makes a hang fail the test after 5 s instead of blocking the whole run.
     */
    @Test(timeout = 5000)
    public void cameraLostOnItsOwnThreadReleasesWithoutHanging() throws Exception {
        preview.openCamera();
        Handler handler = ReflectionHelpers.getField(preview, "backgroundHandler");
        HandlerThread thread = ReflectionHelpers.getField(preview, "backgroundThread");
        // releaseCamera runs on the camera's own background thread, the case where it must not
        // wait on itself.
        handler.post(preview::releaseCamera);
        // The join is bounded at 3 s, below the 5 s timeout, so a stuck thread is reported by the
        // isAlive assertion.
        thread.join(3000);
        assertFalse(thread.isAlive());
        // Release also clears the thread reference, not just ends the thread.
        assertNull(ReflectionHelpers.getField(preview, "backgroundThread"));
    }
}

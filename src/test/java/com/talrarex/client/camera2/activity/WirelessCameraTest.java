/*
 * Runs the wireless camera screen end to end on loopback. setUp starts a Receiver and points the
 * static Constant connection fields at it. It also installs fake cameras, copying codecs and a
 * timed microphone source, and connects an RtspClient whose message codes are collected. The test
 * subscribes on the default EventBus to the "bye" and "ServerInfo" tags and answers each with the
 * matching client request. Each test begins with openCamera, and tearDown undoes setUp so static
 * state, shadows and sockets do not leak into the next test.
 */
package com.talrarex.client.camera2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.talrarex.client.R;
import com.talrarex.client.activity.FileUploadActivity;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.entity.FileInfo;
import com.talrarex.client.rtsp.Response;
import com.talrarex.client.rtsp.RtspClient;
import com.talrarex.client.rtsp.event.IRtspEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import receiver.Receiver;

/**
 * The wireless camera against the receiver stand-in on loopback: CAMERA_ANNOUNCE/SETUP/PLAY (41), the screen
 * streaming camera frames (type 3) and microphone audio (type 5), close sending BYE, a still sent over FTP.
 * The camera hands no YUV images and the codecs copy their input here, so frames are fed to the preview's
 * frame listener. RtspService (which turns 41, "bye" and "ServerInfo" into these steps) waits for
 * ScreenMainActivity to compile; the test plays its part with the same RtspClient calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFakes.FeedingImageReader.class)
public class WirelessCameraTest {
    private Receiver receiver;
    private RtspClient client;
    private ActivityController<Camera2WirelessActivity> controller;
    /**
     * Message codes arrive on the client's thread, so a copy-on-write list lets await read them
     * from the test thread.
     */
    private final List<Integer> messages = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        receiver = new Receiver("TestTV", 0, 0, 0).start();
        // Constant holds static connection state read across the app, so each field is reset
        // before every test.
        Constant.serverip = "127.0.0.1";
        Constant.PORT_RTSP = receiver.rtspPort();
        Constant.ssrc = "";
        Constant.session = "";
        Constant.shareCode = "";
        Constant.hasModeratorControl = false;
        Application app = RuntimeEnvironment.getApplication();
        CameraFakes.addCameras(app, 640, 480);
        CameraFakes.addCopyingCodecs();
        // A microphone that gives 1024 bytes every 10 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the read with 0 bytes.
                    return 0;
                }
                // Each read waits 10 ms and reports size bytes by moving the buffer position
                // forward without writing, so the audio is whatever the buffer already held.
                buffer.position(buffer.position() + size);
                return size;
            }
        });
        // Registration happens before the client starts, so "bye" and "ServerInfo" events from
        // then on reach this test's handlers.
        EventBus.getDefault().register(this);
        // The local address is loopback with port 0, so the system picks a free port.
        client = new RtspClient(new InetSocketAddress(Constant.serverip, Constant.PORT_RTSP),
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), "lrtsp://" + Constant.serverip);
        client.setEventListener(new IRtspEvent() {
            @Override public void onRtspResponse(Response response) { }
            @Override public void onRtspMessage(int message) { messages.add(message); }
            @Override public void onRtspError(int error) { }
        });
        client.start();
        // Setup waits for message 20 from the client before any test begins.
        await(() -> messages.contains(20));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // controller is set only by openCamera, hence the null check; the activity is shut down
        // before the client and receiver it talks to.
        if (controller != null) controller.pause().stop().destroy();
        client.close();
        receiver.stop();
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
    }

    /**
     * A "bye" event is answered with the client's BYE request, which is what makes the receiver
     * log "BYE: ".
     */
    @Subscriber(tag = "bye")
    public void bye(String msg) {
        client.requestBye();
    }

    @Subscriber(tag = "ServerInfo")
    public void serverInfo(String msg) {
        client.requestFileAnnounce();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // await makes up to 500 rounds of idling the main looper and sleeping 20 ms, about 10 s in
        // all, then asserts the condition so a timeout fails as an assertion.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Robolectric's main looper only runs posted work when it is idled, so each round lets
            // main-thread work from other threads run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void awaitLog(String text) throws InterruptedException {
        await(() -> {
            try {
                // awaitLog is called with 0 and repeated every round by await, which supplies the
                // waiting.
                return receiver.awaitLog(text, 0) != null;
            } catch (InterruptedException e) {
                return false;
            }
        });
    }

    private Camera2WirelessActivity openCamera() throws InterruptedException {
        client.requestCameraAnnounce();
        // Code 41 must arrive before the screen is built, and the receiver's session for this ssrc
        // must then have mode CAMERA_ANNOUNCE.
        await(() -> messages.contains(41));
        assertEquals("CAMERA_ANNOUNCE", receiver.sessionBySsrc(Constant.ssrc).mode);
        controller = Robolectric.buildActivity(Camera2WirelessActivity.class).setup();
        // The encoder is a singleton, so its running flag shows the activity has started
        // streaming.
        await(() -> H264Encoder.getInstance().isRunning());
        return controller.get();
    }

    @Test
    public void cameraStreamsToTheReceiverAndCloseSaysBye() throws Exception {
        Camera2WirelessActivity activity = openCamera();
        // The receiver's media link for this session must be up before any frame is fed.
        awaitLog("MEDIA link up, ssrc " + Constant.ssrc);

        // The frame is all zeros at 640x480 with no row padding.
        CameraFakes.FeedingImageReader.next = CameraFakes.semiPlanar(640, 480, 640, new byte[640 * 480], new byte[640 * 240]);
        activity.cameraPreview.onImageAvailableListener.onImageAvailable(ImageReader.newInstance(640, 480, 35, 2));
        // 640*480 Y bytes plus 640*240 chroma bytes = 460800. The copying codec passes on the same
        // count, so the frame reached the receiver at full size.
        awaitLog("MEDIA frame type 3 (H.264 frame) #1, 460800 bytes");
        // Audio frames (type 5) come from the microphone source without any test action.
        await(() -> receiver.media.count(5) > 0);

        // Closing must finish the screen, send BYE and stop the shared encoder.
        activity.findViewById(R.id.btnCameraClose).performClick();
        await(activity::isFinishing);
        awaitLog("BYE: ");
        assertFalse(H264Encoder.getInstance().isRunning());
    }

    @Test
    public void captureSendsTheStillToTheReceiver() throws Exception {
        // DCIM is created first so the still has a folder to be written into.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        Camera2WirelessActivity activity = openCamera();
        activity.cameraPreview.saveBitmap(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();
        // Taking a still ends the camera session with a BYE before the upload.
        awaitLog("BYE: ");

        // The upload screen is started on the application, so it is read from the application's
        // shadow, not the activity's.
        Intent upload = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FileUploadActivity.class.getName(), upload.getComponent().getClassName());
        FileInfo info = upload.getParcelableExtra("fileInfo");
        assertTrue(info.getFileName().endsWith(".jpg"));
        assertEquals("jpg", info.getExtendName());
        try (FileInputStream in = new FileInputStream(info.getFilePath())) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved file is a JPEG.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }

        // The upload screen, built from the same intent, performs the FTP transfer to the
        // receiver.
        ActivityController<FileUploadActivity> uploadScreen = Robolectric.buildActivity(FileUploadActivity.class, upload).setup();
        awaitLog("FTP upload done");
        // The file is then polled in the receiver's upload folder for up to 100 rounds of 20 ms,
        // about 2 s.
        for (int i = 0; i < 100 && !new File(receiver.files.root, "Airgo/up/" + info.getFileName()).isFile(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Equal lengths show the whole still was transferred.
        assertEquals(new File(info.getFilePath()).length(), new File(receiver.files.root, "Airgo/up/" + info.getFileName()).length());
        // The upload screen is shut down here because tearDown only handles the camera controller.
        uploadScreen.pause().stop().destroy();
    }

    @Test
    public void stillThatCannotBeSavedIsNotSent() throws Exception {
        Camera2WirelessActivity activity = openCamera();
        // Folders already take the still's timestamped names for the next seconds, so the file cannot be created.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Five names cover the current second and the four after it, so the save still collides if
        // it runs a few seconds later. They only block it while they match the still's naming.
        for (int s = 0; s < 5; s++) {
            // A directory at the .jpg path makes creating a file with that name fail.
            new File(dcim, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis() + s * 1000L)) + ".jpg").mkdirs();
        }
        activity.cameraPreview.saveBitmap(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();
        // A still that could not be saved must start no upload screen.
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The camera screen stays open and keeps streaming.
        assertFalse(activity.isFinishing());
        assertTrue(H264Encoder.getInstance().isRunning());
    }
}

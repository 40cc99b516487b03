/*
 * Drives document casting end to end under Robolectric against a local Receiver. setUp starts the
 * receiver, points the static Constant fields at it and connects RtspService. It then waits for
 * the OPTIONS exchange and for moderator control before registering a Bridge on EventBus. Each
 * test picks or shares a file, waits until Bridge has counted one more FILE_PLAY answer, and then
 * checks the receiver's log and the bytes stored under its file root. tearDown undoes setUp: it
 * unregisters the bridge, destroys the service and stops the receiver.
 */
package com.talrarex.client.docs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.talrarex.client.R;
import com.gardelia.dlna.util.DlnaUtils;
import com.talrarex.client.activity.DocumentContentActivity;
import com.talrarex.client.activity.MainScreenTest;
import com.talrarex.client.activity.FileUploadActivity;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.rtsp.RtspService;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import receiver.Receiver;

/** Document cast: pick a document, upload it to the receiver stand-in over FTP, open it there with FILE_PLAY. */
@RunWith(RobolectricTestRunner.class)
// RtspClient's poll loop would otherwise move Robolectric's clock past RtspService's 5 s connect timeout before
// the OPTIONS reply is read, and the next idle would tear the link down
@Config(shadows = MainScreenTest.RealSleepSystemClock.class)
public class DocumentCastTest {
    /**
     * A new Receiver is started for each test. Its RTSP port is read back in setUp rather than
     * fixed.
     */
    private Receiver receiver;
    private ServiceController<RtspService> service;
    /**
     * JUnit builds a new test instance per test method, so each test gets a Bridge whose count
     * starts at zero.
     */
    private final Bridge bridge = new Bridge();

    /** Counts the receiver's FILE_PLAY answers. */
    public class Bridge {
        /**
         * pickDocument compares against a snapshot of this count rather than a fixed number, so
         * several picks can run in one test.
         */
        int opened;

        /**
         * The tag must match the app's post tag exactly, character for character, or the count
         * never moves.
         */
        @Subscriber(tag = "OPENFILECOMPLEMTE")
        public void handleOpenFileComplete(String msg) {
            opened++;
        }
    }

    @Before
    public void setUp() throws Exception {
        receiver = new Receiver("test", 0, 0, 0).start();
        // Loopback makes RtspService connect to the Receiver started above.
        Constant.serverip = "127.0.0.1";
        // Constant's fields are static, so each one the cast path reads is reset here.
        // hasModeratorControl starts false so the wait below can see it turn true.
        Constant.session = "";
        Constant.hasModeratorControl = false;
        Constant.couldOperate = true;
        Constant.reverse = false;
        Constant.openSelf = false;
        // This must be set before connect(), which dials this port.
        Constant.PORT_RTSP = receiver.rtspPort();
        service = Robolectric.buildService(RtspService.class).create();
        service.get().connect();
        // Runs the main-thread work that connect() posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The OPTIONS line in the receiver's log, within 10 s, shows the RTSP link is up.
        assertNotNull(receiver.awaitLog("OPTIONS", 10000));
        // The stand-in lists MODERATOR_CONTROL, so each pick asks it first (it grants without a moderator).
        idleUntil(() -> Constant.hasModeratorControl);
        // Registering only after the handshake means opened counts FILE_PLAY answers only.
        EventBus.getDefault().register(bridge);
    }

    @After
    public void tearDown() {
        // The bridge stops counting before the service and receiver shut down.
        EventBus.getDefault().unregister(bridge);
        service.destroy();
        receiver.stop();
    }

    /**
     * Each round idles the main looper and then sleeps 10 ms of real time, which lets socket
     * threads move on. The 1500 rounds give at least 15 s before the final assert fails the test.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the document screen and taps its only row; returns once the receiver has answered FILE_PLAY. */
    private void pickDocument() throws Exception {
        // Snapshot taken before the tap, so the wait below needs exactly one new answer.
        int opened = bridge.opened;
        ActivityController<DocumentContentActivity> screen = Robolectric.buildActivity(DocumentContentActivity.class).setup();
        DocumentContentActivity activity = screen.get();
        ViewGroup list = activity.findViewById(R.id.recycler_view);
        // A hidden empty view and a single row mean the screen found documents.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        // In uploadOpenReuseAndReplace the folder also holds notes.txt, so a single row means that
        // file is not listed.
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        idleUntil(() -> bridge.opened == opened + 1);
        // The screen finishes itself once the document has been sent off.
        assertTrue(activity.isFinishing());
        // Tears down the screen so the next pickDocument builds a fresh one.
        screen.pause().stop().destroy();
    }

    @Test
    public void uploadOpenReuseAndReplace() throws Exception {
        File docs = new File(Environment.getExternalStorageDirectory(), "Documents");
        // mkdirs returns true only if it created the folder, so this also checks the folder was
        // not there before.
        assertTrue(docs.mkdirs());
        byte[] data = new byte[200_000];
        // A fixed seed gives the same 200000 bytes on every run, which matches the "200000 bytes
        // there" log line.
        new Random(2).nextBytes(data);
        File local = new File(docs, "plan.pdf");
        Files.write(local.toPath(), data);
        Files.write(new File(docs, "notes.txt").toPath(), new byte[]{1});
        File remote = new File(receiver.files.root, "Airgo/up/plan.pdf");

        pickDocument();
        assertNotNull(receiver.awaitLog("MODERATOR_CONTROL: type 5 status 0 -> controlType 1", 10000));
        assertNotNull(receiver.awaitLog("FILE_PLAY: Airgo/up/plan.pdf openSelf false, 200000 bytes there", 10000));
        assertArrayEquals(data, Files.readAllBytes(remote.toPath()));

        // Same size on the receiver: reused, not uploaded again.
        assertTrue(remote.setLastModified(1_000_000_000L));
        pickDocument();
        assertEquals(1_000_000_000L, remote.lastModified());

        // Other size on the receiver: deleted and uploaded again.
        Files.write(remote.toPath(), new byte[]{9, 9});
        pickDocument();
        assertArrayEquals(data, Files.readAllBytes(remote.toPath()));
    }

    @Test
    public void sharedFileUploadedAndOpened() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "shot.png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4, 5});
        // An older copy of another size on the receiver is deleted and replaced.
        File remote = new File(receiver.files.root, "Airgo/up/shot.png");
        assertTrue(remote.getParentFile().mkdirs());
        Files.write(remote.toPath(), new byte[]{9, 9});
        // The intent carries the file description that DlnaUtils builds from the file Uri, under
        // the "fileInfo" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileUploadActivity.class)
                .putExtra("fileInfo", DlnaUtils.getFileInfo(RuntimeEnvironment.getApplication(), Uri.fromFile(photo)));
        ActivityController<FileUploadActivity> screen = Robolectric.buildActivity(FileUploadActivity.class, intent).setup();
        // Only this share happens in this test, so the absolute count 1 is enough.
        idleUntil(() -> bridge.opened == 1);
        assertTrue(screen.get().isFinishing());
        assertNotNull(receiver.awaitLog("FILE_PLAY: Airgo/up/shot.png openSelf false, 5 bytes there", 10000));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(remote.toPath()));
        screen.pause().stop().destroy();
    }
}

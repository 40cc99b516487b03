/*
 * Runs each DLNA screen in Robolectric against a fake media provider, a renderer on loopback and
 * the real DlnaManager. setUp fills FakeMedia's static rows and writes matching temp files. It
 * then starts the renderer with a fresh uuid, points Constant at it, and waits until the manager
 * has loaded content and chosen that renderer. Tests click through the activities and wait with
 * until and awaitLog for UI text or for the receiver's fetch and control lines. tearDown stops the
 * manager, service, renderer and receiver in that order.
 */
package com.gardelia.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardelia.dlna.activity.AVActivity;
import com.gardelia.dlna.activity.AudioContentActivity;
import com.gardelia.dlna.activity.VideoContentActivity;
import com.gardelia.dlna.activity.photo.ImageShowActivity;
import com.gardelia.dlna.activity.photo.PhotoContentActivity;
import com.talrarex.client.R;
import com.talrarex.client.activity.DlnaTypeSelectActivity;
import com.talrarex.client.constant.Constant;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.dlna.DlnaManager;
import app.dlna.control.AVTransportController;
import app.dlna.core.model.DeviceEntry;
import app.dlna.core.server.ContentEntry;
import app.dlna.core.server.ContentRegistry;
import receiver.DlnaRenderer;
import receiver.Receiver;

/**
 * The DLNA jobs with the receiver's renderer stand-in on loopback and media rows in a fake MediaStore: the type
 * select screen, and music, video and photos browsed from the phone's own server and played on the renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaScreensTest {
    /** MediaStore stand-in: rows per table ("audio/media", "video/media", "images/media", "images/thumbnails"). */
    public static class FakeMedia extends ContentProvider {
        /**
         * Keyed by table, with each row a map from column to value. It is static so setUp and
         * query share it, and every setUp clears it.
         */
        static final Map<String, List<Map<String, Object>>> rows = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> seg = uri.getPathSegments();
            MatrixCursor cursor = new MatrixCursor(projection);
            // An unknown table yields an empty cursor rather than null.
            for (Map<String, Object> row : rows.getOrDefault(seg.get(1) + "/" + seg.get(2), new ArrayList<>())) {
                Object[] values = new Object[projection.length];
                // Values are taken by projected column name; a column the row lacks becomes null,
                // which is how a row without mime_type is served.
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private Receiver receiver;
    private DlnaRenderer renderer;
    private AndroidUpnpServiceImpl service;
    private DlnaManager manager;

    private static void row(String table, Object... kv) {
        Map<String, Object> row = new HashMap<>();
        // Arguments alternate between column name and value; an odd count would throw at kv[i +
        // 1].
        for (int i = 0; i < kv.length; i += 2) row.put((String) kv[i], kv[i + 1]);
        FakeMedia.rows.computeIfAbsent(table, k -> new ArrayList<>()).add(row);
    }

    private static String file(String name, int size) throws Exception {
        // Each call makes a new temp directory, so two files share a folder only when one is
        // written there explicitly, as b.png is.
        File dir = Files.createTempDirectory("DCIM").toFile();
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[size]);
        return f.getPath();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        FakeMedia.rows.clear();
        // a row whose MIME type cannot be split comes first: it is skipped, the rows after it still list
        row("audio/media", "_id", 1, "title", "Broken", "_data", file("broken.mp3", 50), "mime_type", "", "duration", 1000L, "_size", 50L);
        // Duration is in ms: 200000 is 3 min 20 s, shown later as 03:20.
        row("audio/media", "_id", 2, "title", "Song", "artist", "Artist", "album", "Album", "_data", file("song.mp3", 3000),
                "mime_type", "audio/mpeg", "duration", 200000L, "_size", 3000L);
        // There is no mime_type key, so the provider returns null for that column.
        row("video/media", "_id", 3, "title", "NoMime", "_data", file("nomime.mp4", 50), "duration", 1000L, "_size", 50L);
        // 65000 ms is 1 min 5 s, the 01:05 asserted in the video list.
        row("video/media", "_id", 4, "title", "Clip", "_data", file("clip.mp4", 4000), "mime_type", "video/mp4",
                "duration", 65000L, "_size", 4000L, "resolution", "640x360");
        String folder = file("a.png", 1000);
        row("images/media", "_id", 5, "title", "A", "_data", folder, "mime_type", "image/png", "_size", 1000L);
        // b.png goes into a.png's folder so both photos share one folder; the next line writes the
        // file.
        row("images/media", "_id", 6, "title", "B", "_data", new File(new File(folder).getParent(), "b.png").getPath(), "mime_type", "image/png", "_size", 2000L);
        Files.write(new File(new File(folder).getParent(), "b.png").toPath(), new byte[2000]);
        // Registers FakeMedia under the authority media so the app's MediaStore queries reach it.
        Robolectric.setupContentProvider(FakeMedia.class, "media");

        receiver = new Receiver("TestTV", 0, 0, 0);
        // a uuid of its own: renderers of other runs on this host answer the same loopback SSDP group
        String uuid = "renderer-" + UUID.randomUUID();
        renderer = new DlnaRenderer(receiver, 0, uuid);
        service = Robolectric.setupService(AndroidUpnpServiceImpl.class);
        // Makes bindService to the UPnP service return this instance's binder, so the manager uses
        // the same service that tearDown destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class), service.onBind(new Intent()));
        // These fields point the manager at the loopback renderer with its port and uuid.
        Constant.serverip = "127.0.0.1";
        Constant.DLNA_PORT = renderer.getPort();
        Constant.DLNA_UUID = uuid;
        // The registry is static; resetting it before getInstance lets the manager rebuild the
        // tree from the fake rows.
        ContentRegistry.reset();
        manager = DlnaManager.getInstance(app);
        // Loading finishes off the test thread; until idles the main looper and sleeps between
        // checks.
        until(() -> manager.contentLoaded);
        // the main screen's rule: the receiver's renderer becomes the current one
        manager.setRendererListener(new DlnaManager.RendererListener() {
            @Override public void onRendererAdded(DeviceEntry entry) {
                if (entry.getDevice().getIdentity().getUdn().getIdentifierString().equals(uuid)) manager.setRenderer(entry);
            }
            @Override public void onRendererRemoved(DeviceEntry entry) { }
        });
        manager.searchNetwork();
        until(() -> manager.getRenderer() != null);
    }

    @After
    public void tearDown() {
        manager.stop();
        service.onDestroy();
        renderer.stop();
        receiver.stop();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 150 passes, each advancing the looper clock 100 ms and sleeping 30 ms of real
        // time. The final assertTrue fails the test if the condition never held.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String awaitLog(String text) throws InterruptedException {
        // Uses a one-slot array because the lambda cannot assign a local; each check waits 20 ms
        // for the log line.
        String[] line = new String[1];
        until(() -> {
            try {
                return (line[0] = receiver.awaitLog(text, 20)) != null;
            } catch (InterruptedException e) {
                return false;
            }
        });
        return line[0];
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static RecyclerView listOf(Activity activity, int id) throws InterruptedException {
        RecyclerView list = activity.findViewById(id);
        // Waits until the adapter has bound at least one row view.
        until(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void typeSelectWaitsForRendererThenOpensBrowser() throws Exception {
        DeviceEntry found = manager.getRenderer();
        assertEquals("TestTV", found.toString());
        // discovery may report the renderer again (searchNetwork clears and searches anew): stop it re-setting one
        manager.setRendererListener(null);
        manager.setRenderer(null);
        DlnaTypeSelectActivity select = start(DlnaTypeSelectActivity.class, null);
        select.findViewById(R.id.rl_music_layout).performClick();
        // With no renderer, the tap starts nothing yet.
        assertNull(shadowOf(select).getNextStartedActivity());
        manager.setRenderer(found);
        // Within 1100 ms of looper time after the renderer is set, the pending music tap opens its
        // browser.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(AudioContentActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        select.findViewById(R.id.rl_photo_layout).performClick();
        assertEquals(PhotoContentActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        // a browser opened at the tap is not opened again when an earlier wait for a renderer ends
        manager.setRenderer(null);
        select.findViewById(R.id.rl_video_layout).performClick();
        manager.setRenderer(found);
        select.findViewById(R.id.rl_photo_layout).performClick();
        assertEquals(PhotoContentActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(shadowOf(select).getNextStartedActivity());
    }

    @Test
    public void musicPlaysOnRendererAndPauses() throws Exception {
        AudioContentActivity audio = start(AudioContentActivity.class, null);
        RecyclerView list = listOf(audio, R.id.dlna_rv);
        // There are two audio rows, but the one with an empty MIME type is skipped, leaving one.
        assertEquals(1, list.getChildCount());
        assertEquals("Song", ((TextView) list.getChildAt(0).findViewById(R.id.text_name)).getText().toString());
        list.getChildAt(0).performClick();
        audio.findViewById(R.id.content_directory_action_play).performClick();
        Intent play = shadowOf(audio).getNextStartedActivity();
        AVActivity av = start(AVActivity.class, play);
        // The fetch path carries the item id: audio-item- followed by the row's _id, 2.
        assertTrue(awaitLog("DLNA fetched 3000 bytes").contains("/audio-item-2"));
        until(() -> "03:20".equals(((TextView) av.findViewById(R.id.audio_duration_text_view)).getText().toString()));
        av.findViewById(R.id.audio_play_pause_image_view).performClick();
        assertNotNull(awaitLog("DLNA Pause at"));
        // the next track's controller takes over the position polling
        Field controller = AVActivity.class.getDeclaredField("controller");
        Field polling = AVTransportController.class.getDeclaredField("polling");
        controller.setAccessible(true);
        polling.setAccessible(true);
        Object first = controller.get(av);
        av.findViewById(R.id.audio_play_next_image_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After next, a new controller is in place and the first one has stopped polling.
        assertTrue(controller.get(av) != first);
        assertFalse((boolean) polling.get(first));
    }

    @Test
    public void foldersInMusicAndVideosAreNotPlayed() throws Exception {
        for (String parent : new String[]{"1", "2"}) {
            // Ids 91 and 92: one folder is added under container 1 and one under container 2.
            Container folder = new Container("9" + parent, parent, "Folder", "GNaP MediaServer", new DIDLObject.Class("object.container"), 0);
            ContentRegistry.get(parent).getContainer().addContainer(folder);
            ContentRegistry.register(folder.getId(), new ContentEntry(folder.getId(), folder));
        }
        AudioContentActivity audio = start(AudioContentActivity.class, null);
        RecyclerView list = listOf(audio, R.id.dlna_rv);
        // The added folder plus Song; tapping the first row and then Play must not open the
        // player.
        assertEquals(2, list.getChildCount());
        list.getChildAt(0).performClick();
        audio.findViewById(R.id.content_directory_action_play).performClick();
        assertNull(shadowOf(audio).getNextStartedActivity());
        VideoContentActivity video = start(VideoContentActivity.class, null);
        // The video list still shows a single row.
        assertEquals(1, listOf(video, R.id.dlna_video_rv).getChildCount());
    }

    @Test
    public void videoPlaysOnRenderer() throws Exception {
        VideoContentActivity video = start(VideoContentActivity.class, null);
        RecyclerView list = listOf(video, R.id.dlna_video_rv);
        assertEquals(1, list.getChildCount());
        // The 65000 ms duration shown as minutes and seconds.
        assertEquals("01:05", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        list.getChildAt(0).findViewById(R.id.container).performClick();
        video.findViewById(R.id.content_directory_action_play_video).performClick();
        start(AVActivity.class, shadowOf(video).getNextStartedActivity());
        assertTrue(awaitLog("DLNA fetched 4000 bytes").contains("/video-item-4"));
    }

    @Test
    public void photosPlayAsSlideshow() throws Exception {
        PhotoContentActivity photos = start(PhotoContentActivity.class, null);
        RecyclerView grid = listOf(photos, R.id.rv_photo_list);
        assertEquals(2, grid.getChildCount());
        photos.findViewById(R.id.tv_choose_all).performClick();
        // Choose all selects both photos; a second tap clears the selection and the label drops
        // the count.
        assertEquals("Play(2/50)", ((TextView) photos.findViewById(R.id.item_play)).getText().toString());
        photos.findViewById(R.id.tv_choose_all).performClick();
        assertEquals("Play", ((TextView) photos.findViewById(R.id.item_play)).getText().toString());
        grid.getChildAt(0).findViewById(R.id.media_object).performClick();
        grid.getChildAt(1).findViewById(R.id.media_object).performClick();
        assertEquals("Play(2/50)", ((TextView) photos.findViewById(R.id.item_play)).getText().toString());
        photos.findViewById(R.id.item_play).performClick();
        ImageShowActivity show = start(ImageShowActivity.class, shadowOf(photos).getNextStartedActivity());
        // The slideshow starts with the first photo, a.png of 1000 bytes.
        assertTrue(awaitLog("DLNA fetched 1000 bytes").contains("a.png"));
        show.findViewById(R.id.play_btn).performClick();
        // Five seconds of looper time after play moves the show to the second photo, shown as 2/2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("2/2", ((TextView) show.findViewById(R.id.tv_current_pos)).getText().toString());
        assertTrue(awaitLog("DLNA fetched 2000 bytes").contains("b.png"));
    }

    @Test
    public void screensWithoutTheirContainerCloseTheLoadingPopup() throws Exception {
        // Clears container 3's children; the screen must still dismiss its loading dialog.
        ContentRegistry.get("3").getContainer().getContainers().clear();
        start(PhotoContentActivity.class, null);
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        // a root without Videos, Audios and Images, as before the content has loaded
        ContentRegistry.reset();
        // Each screen is started in turn and must close its popup.
        for (Class<? extends Activity> screen : Arrays.asList(PhotoContentActivity.class, AudioContentActivity.class, VideoContentActivity.class)) {
            start(screen, null);
            until(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void stopEndsTheLocalServerWhenContentCannotLoad() throws Exception {
        manager.stop();
        // without all-files access the content never loads
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        manager = DlnaManager.getInstance(app);
        // Waits until the server has an address, even though the content will not load.
        until(() -> !manager.getServerAddress().isEmpty());
        // The greedy .*: removes everything up to the last colon, leaving only the port digits.
        int port = Integer.parseInt(manager.getServerAddress().replaceAll(".*:", ""));
        manager.stop();
        // nothing listens on the port once the server has stopped (a bind test could collide with a
        // connection that the system gave the same port to)
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port).close());
    }

    @Test
    public void refreshAndReconnectRebuildTheTreeOnce() throws Exception {
        // A refresh followed by a fresh instance must not duplicate the tree.
        manager.refresh();
        until(() -> manager.contentLoaded);
        manager.stop();
        manager = DlnaManager.getInstance(app);
        until(() -> manager.contentLoaded);
        List<Container> top = ContentRegistry.getRoot().getContainer().getContainers();
        // Three top containers rather than six show that the second build replaced the first
        // instead of adding to it.
        assertEquals(3, top.size());
        assertEquals("4", top.get(2).getContainers().get(0).getId());
    }
}

/*
 * Drives ScreenMainActivity in Robolectric against a local Receiver and checks what the user would
 * see after connecting, entering codes, tapping waiting- and running-screen buttons and receiving
 * receiver commands. setUp resets the static Constant connection state, grants what the app checks
 * for, registers a hand-built RtspService binder and only then starts the activity; tearDown
 * closes the activity, then the service, then the receiver. Tests tap through click, which moves
 * both real and looper time past the fast-tap guard, and wait through await, which polls for about
 * 5 s. Private activity state is read by reflection, and what reached the receiver is checked
 * through its log.
 */
package com.talrarex.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.net.nsd.NsdServiceInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;
import com.talrarex.client.R;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.rtsp.RtspService;

import io.reactivex.rxjava3.core.Observable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import receiver.Discovery;
import receiver.Receiver;

/** The main screen against the receiver stand-in on loopback: list, connect, waiting and running screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.RealSleepSystemClock.class)
public class MainScreenTest {
    /**
     * RtspClient's poll loop calls SystemClock.sleep(20) without pause; Robolectric's clock would race ahead of
     * the link and fire RtspService's 5 s connect timeout at once. Here sleep takes real time and the main
     * looper's clock moves only as the test waits.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleepSystemClock extends ShadowPausedSystemClock {
        /**
         * Replaces SystemClock.sleep so the calling thread blocks in real time while the paused
         * main-looper clock stays put; a timeout posted to the main looper then fires only when a
         * test idles the looper that far forward.
         */
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so a caller's loop can still see it; the sleep
                // simply returns early instead of throwing.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A new receiver per test, started in setUp and stopped at the end of tearDown.
     */
    private Receiver receiver;
    private ActivityController<ScreenMainActivity> controller;
    private ScreenMainActivity activity;
    /**
     * Built by hand because the activity's bindService would otherwise reach no service instance;
     * destroyed after the activity in tearDown.
     */
    private org.robolectric.android.controller.ServiceController<RtspService> serviceController;

    @Before
    public void setUp() throws Exception {
        // Started before anything else so its RTSP port is known when Constant is set on the next
        // line.
        receiver = new Receiver("TestTV", 0, 0, 0).start();
        Constant.PORT_RTSP = receiver.rtspPort();
        // Constant's fields are static and outlive a test; clearing the server ip, share code and
        // ip list keeps one test's connection from leaking into the next.
        Constant.serverip = "";
        Constant.shareCode = "";
        Constant.ips.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so runtime permission checks for these names pass without a system
        // prompt.
        shadowOf(app).grantPermissions("android.permission.WAKE_LOCK", "android.permission.CHANGE_NETWORK_STATE",
                "android.permission.CHANGE_WIFI_STATE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.RECORD_AUDIO", "android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // Makes the overlay permission check report true, which the note-pen overlay test relies
        // on.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.addExternalDir("sdcard");
        // Written before the activity is built so the value is already stored when the activity is
        // created.
        SharedPreferencesUtil.putData("is_agree", true);
        shadowOf((android.os.PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Must come before setup at the activity line: the service's binder is registered for the
        // RtspService intent, so a bindService from the activity connects to this instance.
        serviceController = Robolectric.buildService(RtspService.class).create();
        RtspService service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RtspService.class),
                new ComponentName(app, RtspService.class), service.onBind(null));
        controller = Robolectric.buildActivity(ScreenMainActivity.class).setup();
        activity = controller.get();
        // Runs the tasks that creation and resume posted to the main looper, so every test starts
        // from a settled connect screen.
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // The activity is closed first so it drops its connection while the service is still
        // alive; the service is destroyed next.
        controller.pause().stop().destroy();
        serviceController.destroy();
        // The LRTSP link ends on the receiver's TEARDOWN reply.
        Thread.sleep(300);
        // Stopped last, after the pause above, so the receiver is still listening while the app
        // closes its links.
        receiver.stop();
    }

    private static void idle() {
        // Runs only tasks already due; the looper clock is not moved, so delayed messages stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls at most 250 times, each round advancing the looper clock 20 ms and sleeping 20 ms for
     * real, about 5 s on both clocks; a condition true after 3 rounds returns after about 60 ms.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Checked once more after the loop so a timeout fails the test with an assertion error
        // rather than passing silently.
        assertTrue(condition.getAsBoolean());
    }

    private boolean shown(int id) {
        // Throws a NullPointerException if the id is not in the activity's layout.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A tap as the user makes it: ClickUtils drops taps closer than 500 ms. */
    private void click(View view) throws InterruptedException {
        // 510 ms is spent on the real clock and on the looper clock, so the 500 ms guard passes
        // whichever clock it reads.
        Thread.sleep(510);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510));
        view.performClick();
        idle();
    }

    private void click(int id) throws InterruptedException {
        click(activity.findViewById(id));
    }

    private void connectByTyping(String text) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.et_share_code)).setText(text);
        click(R.id.btn_connect);
    }

    private BasePopupView popup(String field) throws Exception {
        // Returns null while the activity has not created that popup yet; callers test for null
        // and, inside await, treat reflection errors as not yet.
        Field f = ScreenMainActivity.class.getDeclaredField(field);
        f.setAccessible(true);
        return (BasePopupView) f.get(activity);
    }

    private List<String> listedNames() {
        // Only rows currently laid out as children are seen; rows without a tvName view are
        // skipped, and names come back in child order.
        ViewGroup list = activity.findViewById(R.id.rv_devices);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvName);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void startShowsTheConnectScreenAndBackTwiceExits() throws Exception {
        assertTrue(shown(R.id.layout_connect));
        assertFalse(shown(R.id.layout_waiting));
        assertFalse(shown(R.id.layout_running));
        // The first back press must leave the activity open and the second must finish it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void permissionRequestEndingInErrorStillShowsTheConnectScreen() {
        // The connect layout and flag are cleared first so the assertions below can only pass if
        // the observer restores them.
        activity.findViewById(R.id.layout_connect).setVisibility(View.GONE);
        Constant.isConnectUI = false;
        // Observable.error signals on the subscribing thread, so the observer has already handled
        // the error when the assertions run, without idling.
        Observable.error(new IllegalStateException("no fragment")).subscribe(new UpdateCheckObserver(activity));
        assertTrue(shown(R.id.layout_connect));
        assertTrue(Constant.isConnectUI);
    }

    @Test
    public void typedAddressConnectsAndDisconnectReturnsToTheList() throws Exception {
        connectByTyping("127.0.0.1");
        await(() -> shown(R.id.layout_waiting));
        assertEquals("TestTV", ((TextView) activity.findViewById(R.id.tv_device_name)).getText().toString());
        // The receiver must have logged an OPTIONS request within 2 s of the waiting screen
        // appearing.
        assertNotNull(receiver.awaitLog("OPTIONS", 2000));
        click(R.id.btn_disconnect);
        await(() -> shown(R.id.layout_connect));
        // Disconnecting clears the stored server address as well as returning to the connect
        // screen.
        assertEquals("", Constant.serverip);
    }

    @Test
    public void emptyInputIsRefused() throws Exception {
        // With empty input, no address is stored and the connect screen stays.
        connectByTyping("");
        assertEquals("", Constant.serverip);
        assertTrue(shown(R.id.layout_connect));
    }

    @Test
    public void receiverAskingForACodeGetsTheCodeDialogAndTheRightCodeConnects() throws Exception {
        // A code that does not encode the receiver's own address is still sent to it.
        receiver.command("code " + letterCode("10.0.0.5"));
        connectByTyping("127.0.0.1");
        // Polls until the code popup exists and is showing; reflection errors count as not shown
        // yet.
        await(() -> {
            try {
                return popup("mainInputPopup") != null && popup("mainInputPopup").isShow();
            } catch (Exception e) {
                return false;
            }
        });
        // The address is already stored while the code dialog is open.
        assertEquals("127.0.0.1", Constant.serverip);
        BasePopupView dialog = popup("mainInputPopup");
        ((TextView) dialog.findViewById(R.id.et_input_cast_code)).setText(letterCode("10.0.0.5").toLowerCase());
        dialog.findViewById(R.id.tv_define).performClick();
        await(() -> shown(R.id.layout_waiting));
    }

    @Test
    public void wrongCodeAfterTheCodeRequestShowsTheConnectError() throws Exception {
        receiver.command("code " + letterCode("127.0.0.1"));
        connectByTyping("127.0.0.1");
        await(() -> {
            try {
                return popup("mainInputPopup") != null && popup("mainInputPopup").isShow();
            } catch (Exception e) {
                return false;
            }
        });
        BasePopupView dialog = popup("mainInputPopup");
        // Not the receiver's code: the receiver refuses it (406).
        ((TextView) dialog.findViewById(R.id.et_input_cast_code)).setText(letterCode("127.0.0.2"));
        dialog.findViewById(R.id.tv_define).performClick();
        await(() -> {
            try {
                return popup("connectErrorPopup") != null && popup("connectErrorPopup").isShow();
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(shown(R.id.layout_waiting));
    }

    @Test
    public void refusedPhoneShowsTheConnectError() throws Exception {
        // The receiver is set to refuse this phone before the connection is tried.
        receiver.command("refuse on");
        connectByTyping("127.0.0.1");
        await(() -> {
            try {
                return popup("connectErrorPopup") != null && popup("connectErrorPopup").isShow();
            } catch (Exception e) {
                return false;
            }
        });
        // After a refusal the stored address is cleared and the connect screen stays.
        assertEquals("", Constant.serverip);
        assertTrue(shown(R.id.layout_connect));
    }

    @Test
    public void discoveredReceiverIsListedAndATapConnects() throws Exception {
        // Stopped in the finally block so the discovery thread ends even when an await below
        // fails.
        Discovery discovery = new Discovery(receiver).start();
        try {
            // The broadcast carries a connected Wi-Fi NetworkInfo, as sent when a phone joins a
            // network; the test then waits for the receiver to appear in the list.
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
            await(() -> listedNames().contains("TestTV"));
            // Taps the linearLayout of the first row named TestTV and stops looking.
            View item = activity.findViewById(R.id.rv_devices);
            for (int i = 0; i < ((ViewGroup) item).getChildCount(); i++) {
                View row = ((ViewGroup) item).getChildAt(i);
                if ("TestTV".contentEquals(((TextView) row.findViewById(R.id.tvName)).getText())) {
                    click(row.findViewById(R.id.linearLayout));
                    break;
                }
            }
            await(() -> shown(R.id.layout_waiting));
        } finally {
            discovery.stop();
        }
    }

    @Test
    public void foundReceiverReplacesTheOneWithItsDeviceIdAndLostRemovesIt() throws Exception {
        // The activity's own handler is taken by reflection so found (what 1) and lost (what 2)
        // messages can be posted without network discovery.
        Field f = ScreenMainActivity.class.getDeclaredField("handler");
        f.setAccessible(true);
        Handler handler = (Handler) f.get(activity);
        // Each name has three lines; the second line is what the list matches entries on.
        handler.obtainMessage(1, service("Hall TV\nid-1\nAAAA", "127.0.0.2")).sendToTarget();
        handler.obtainMessage(1, service("Lab TV\nid-2\nBBBB", "127.0.0.3")).sendToTarget();
        // Same second line as the first message, id-1: the entry is replaced in place, so the list
        // reads Hall TV renamed, then Lab TV.
        handler.obtainMessage(1, service("Hall TV renamed\nid-1\nAAAA", "127.0.0.4")).sendToTarget();
        idle();
        assertEquals(List.of("Hall TV renamed", "Lab TV"), listedNames());
        // A lost message for id-2 removes Lab TV and leaves the other entry.
        handler.obtainMessage(2, service("Lab TV\nid-2\nBBBB", "127.0.0.3")).sendToTarget();
        idle();
        assertEquals(List.of("Hall TV renamed"), listedNames());
    }

    private void connect() throws Exception {
        connectByTyping("127.0.0.1");
        await(() -> shown(R.id.layout_waiting));
    }

    /** Waits for the next started activity of the class (others are skipped) and returns its intent. */
    private Intent started(Class<?> type) throws InterruptedException {
        // A one-element array lets the lambda below hand its result back.
        Intent[] found = new Intent[1];
        await(() -> {
            // Drains every started intent and keeps the last matching one; intents for other
            // classes are discarded, so a later call cannot find them.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void awaitLog(String text) throws InterruptedException {
        // The searched text doubles as the failure message; the receiver gets 5 s to log it.
        assertNotNull(text, receiver.awaitLog(text, 5000));
    }

    @Test
    public void waitingScreenButtonsReachTheirJobs() throws Exception {
        connect();
        click(R.id.btn_file_document);
        // Each button must both start its screen and, where awaited, reach the receiver; started
        // drains the queue between steps.
        assertTrue(started(DocumentContentActivity.class).getBooleanExtra("isSupportRemoteMouse", false));
        click(R.id.btn_dlna);
        awaitLog("MODERATOR_CONTROL: type 4 status 0");
        started(DlnaTypeSelectActivity.class);
        click(R.id.btn_remote_control);
        awaitLog("TOUCH_ANNOUNCE");
        started(com.talrarex.client.aircontroller.activity.AirControllerActivity.class);
        click(R.id.btn_camera);
        awaitLog("CAMERA_ANNOUNCE");
        started(com.talrarex.client.camera2.activity.Camera2WirelessActivity.class);
        click(R.id.btn_cast_reverse);
        awaitLog("DESCRIBE");
        assertTrue(started(com.talrarex.client.reverse.PlayerActivity.class).getBooleanExtra("CouldOperate", false));
    }

    @Test
    public void moderatorDeniesThenGrants() throws Exception {
        connect();
        // With moderator mode on, the first DLNA request must be held for approval.
        receiver.command("moderator on");
        click(R.id.btn_dlna);
        await(() -> {
            try {
                Field f = ScreenMainActivity.class.getDeclaredField("moderatorRequestDialog");
                f.setAccessible(true);
                return f.get(activity) != null && ((android.app.Dialog) f.get(activity)).isShowing();
            } catch (Exception e) {
                return false;
            }
        });
        Field f = ScreenMainActivity.class.getDeclaredField("moderatorRequestDialog");
        f.setAccessible(true);
        ((android.app.Dialog) f.get(activity)).findViewById(R.id.btn).performClick();
        awaitLog("MODERATOR_CONTROL: type 4 status 1 -> controlType 3");
        // Drains the started-activity queue and fails if the DLNA screen was already started
        // before the grant.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(i.toString(), i.getComponent() != null && DlnaTypeSelectActivity.class.getName().equals(i.getComponent().getClassName()));
        }
        // Only after the receiver grants may the DLNA screen start.
        receiver.command("grant");
        started(DlnaTypeSelectActivity.class);
    }

    /** Screen cast through the capture consent; the running screen's controls reach the receiver. */
    private void startCast() throws Exception {
        click(R.id.btn_cast_screen);
        ShadowActivity.IntentForResult consent = null;
        // Polls about 5 s for the next for-result request with code 101; requests with any other
        // code are dropped.
        for (int i = 0; i < 250 && consent == null; i++) {
            idle();
            Thread.sleep(20);
            consent = shadowOf(activity).getNextStartedActivityForResult();
            if (consent != null && consent.requestCode != 101) consent = null;
        }
        assertNotNull(consent);
        // The consent comes back as RESULT_OK carrying the projection from projectionGrant.
        shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, projectionGrant());
        idle();
        assertTrue(shown(R.id.layout_running));
        awaitLog("PLAY:");
        // The media link reports itself as a resume (message 24): let it land before the controls are driven.
        await(() -> {
            try {
                // A 1 ms awaitLog acts as a single non-blocking check, so await's own loop does
                // the waiting.
                return receiver.awaitLog("MEDIA link up", 1) != null;
            } catch (InterruptedException e) {
                return false;
            }
        });
        // An extra 200 ms and idle let that resume message reach the main looper.
        Thread.sleep(200);
        idle();
    }

    @Test
    public void runningScreenControlsReachTheReceiver() throws Exception {
        // Set before connecting so the heartbeat reports two screens and full screen is offered.
        receiver.tvCount = 2;
        connect();
        startCast();
        awaitLog("ANNOUNCE: ");
        click(R.id.btn_control_casting);
        awaitLog("rtsp IS_CAST_PAUSE");
        awaitFullScreenOffered();
        click(R.id.iv_full_screen);
        awaitLog("screen 1");
        click(R.id.btn_end_casting);
        // Checked right after the tap because click idles the looper; the BYE only has to follow.
        assertTrue(shown(R.id.layout_waiting));
        awaitLog("BYE:");
    }

    @Test
    public void receiverRtcpCommandsDriveTheApp() throws Exception {
        receiver.tvCount = 2;
        connect();
        startCast();
        awaitFullScreenOffered();
        // Each command waits 510 ms first, so its effect passes the same fast-tap guard as a
        // button.
        command("pause");
        await(() -> getField("isPaused"));
        command("resume");
        await(() -> !getField("isPaused"));
        command("full");
        await(() -> getField("isFullScreen"));
        command("stop");
        await(() -> shown(R.id.layout_waiting));
        awaitLog("BYE:");
        command("disconnect");
        await(() -> shown(R.id.layout_connect));
    }

    /** The receiver ending the session during a cast closes the touch link and takes the note-pen menu off the screen. */
    @Test
    public void sessionEndDuringCastClosesTheTouchLinkAndTheOverlay() throws Exception {
        // Stored before connecting so the cast starts with the note-pen overlay attached.
        SharedPreferencesUtil.putData("CAST_NOTE_PEN", true);
        connect();
        startCast();
        awaitLog("CONTROL link up");
        Field f = ScreenMainActivity.class.getDeclaredField("overlayMenuView");
        f.setAccessible(true);
        View menu = (View) f.get(activity);
        assertTrue(menu.isAttachedToWindow());
        command("disconnect");
        await(() -> shown(R.id.layout_connect));
        awaitLog("CONTROL link closed");
        // The overlay view must be detached from its window once the session ends.
        assertFalse(menu.isAttachedToWindow());
    }

    /** The heartbeat (every 5 s) brings the receiver's screen count; two screens offer full screen. */
    private void awaitFullScreenOffered() throws InterruptedException {
        // 8000 ms gives the 5 s heartbeat room to arrive at least once.
        assertNotNull(receiver.awaitLog("TvCount=2", 8000));
        await(() -> {
            try {
                Field f = ScreenMainActivity.class.getDeclaredField("tvCount");
                f.setAccessible(true);
                return f.getInt(activity) == 2;
            } catch (ReflectiveOperationException e) {
                return false;
            }
        });
    }

    /** A receiver command some time after the last tap (its stop/disconnect go through the buttons' fast-click check). */
    private void command(String line) throws Exception {
        // Matches click's 510 ms on both clocks, so a stop or disconnect from the receiver is not
        // dropped as a too-fast tap.
        Thread.sleep(510);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510));
        receiver.command(line);
    }

    private boolean getField(String name) {
        try {
            Field f = ScreenMainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            // A missing or non-boolean field fails the test outright instead of reading as false
            // inside await.
            throw new AssertionError(e);
        }
    }

    @Test
    public void scannedCodeConnects() throws Exception {
        click(R.id.iv_scan);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // Tapping scan must start ScanCodeActivity for a result.
        assertEquals(ScanCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "http://cast.example/?networkType=1&pinCode=" + letterCode("127.0.0.1")
                        + "&ssid=lab&password=x&ipGroup=127.0.0.1&deviceName=TestTV"));
        await(() -> shown(R.id.layout_waiting));
        assertEquals("127.0.0.1", Constant.serverip);
    }

    @Test
    public void sharedFileGoesToTheUploadScreenAfterConnecting() throws Exception {
        java.io.File file = java.io.File.createTempFile("shared", ".txt");
        java.nio.file.Files.writeString(file.toPath(), "hello");
        // The share intent arrives before connecting; once connected, the upload screen must get
        // the file's path.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(file)));
        connect();
        Intent upload = started(FileUploadActivity.class);
        assertEquals(file.getPath(), ((com.talrarex.client.entity.FileInfo) upload.getParcelableExtra("fileInfo")).getFilePath());
    }

    /** The consent result: a projection token the framework would hand out. */
    private static Intent projectionGrant() {
        android.os.Binder token = new android.os.Binder();
        // A dynamic IMediaProjection: asBinder gives the token, methods returning boolean answer
        // true, those returning int answer 0, all others null.
        Object projection = java.lang.reflect.Proxy.newProxyInstance(android.media.projection.IMediaProjection.class.getClassLoader(),
                new Class<?>[]{android.media.projection.IMediaProjection.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? token
                        : method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? 0 : null);
        // Attaching the proxy to the token lets an in-process lookup of the interface on the token
        // return the proxy itself.
        token.attachInterface((android.media.projection.IMediaProjection) projection, android.media.projection.IMediaProjection.class.getName());
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    }

    private static NsdServiceInfo service(String name, String host) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        // The host is an IP literal, so getByName parses it without a name lookup.
        info.setHost(java.net.InetAddress.getByName(host));
        info.setPort(15353);
        return info;
    }

    /** The receiver's 8-letter code: base 25 in 'A'..'Y', least significant letter first. */
    static String letterCode(String ip) {
        long value = 0;
        for (String part : ip.split("\\.")) value = value * 256 + Integer.parseInt(part);
        StringBuilder sb = new StringBuilder();
        // Eight base-25 digits cover any 32-bit value since 25^8 = 152587890625; 2130706433 gives
        // remainders 8, 7, 5, 15, 4, 18, 8, 0, that is IHFPESIA.
        for (int i = 0; i < 8; i++) {
            sb.append((char) ('A' + value % 25));
            value /= 25;
        }
        return sb.toString();
    }
}

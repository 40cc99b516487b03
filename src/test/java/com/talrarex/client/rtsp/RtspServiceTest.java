/*
 * Binds RtspService directly and drives it as the main screen does against a Receiver on loopback.
 * One test runs connect, projection consent, play, pause and resume through RTCP status, a
 * receiver-initiated pause through the screen's own listener, stopping the projection and release.
 * setUp registers pass-through H.264 and AAC encoders with Robolectric so the encoder chain can
 * start, and tearDown clears them. The listener records response statuses, messages and errors.
 * Waits either run the main looper or leave it alone, depending on the pending 5 s connect task.
 */
package com.talrarex.client.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;

import com.talrarex.client.activity.ScreenMainActivity;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.rtcp.RtcpStatus;
import com.talrarex.client.rtcp.status.ResponseCodeStatus;
import com.talrarex.client.rtcp.status.RtspStatus;
import com.talrarex.client.rtcp.status.model.RtcpResponse;

import media.screencast.sdk.encode.video.MediaCodecEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.simple.eventbus.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import receiver.Receiver;

/** RtspService bound and driven as the main screen drives it, against the receiver stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RtspServiceTest {
    private Receiver receiver;
    private ServiceController<RtspService> controller;
    private RtspService service;
    private final List<Integer> messages = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    /**
     * RTCP responses are ignored here; only LRTSP statuses, message codes and error codes are
     * recorded.
     */
    private final RtspService.RtspListener listener = new RtspService.RtspListener() {
        @Override public void onResponse(Response response) { statuses.add(response.status); }
        @Override public void onRtcpResponse(RtcpResponse response) { }
        @Override public void onMessage(int message) { messages.add(message); }
        @Override public void onError(int code) { errors.add(code); }
    };

    @Before
    public void setUp() throws Exception {
        // H.264 and AAC encoders (output = input), so the encoder chain and AudioEncoder start as on a phone
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        // The list entry lets a MediaCodecList query find an avc encoder that takes surface input
        // at 1080x1920.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1080, 1920))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)).build()).build());
        receiver = new Receiver("TestTV", 0, 0, 0).start();
        Constant.serverip = "127.0.0.1";
        Constant.PORT_RTSP = receiver.rtspPort();
        Constant.ssrc = "";
        Constant.shareCode = "";
        bindService();
    }

    private void bindService() {
        // The service is created and onBind is called by hand, and the LocalBinder returns the
        // instance itself.
        controller = Robolectric.buildService(RtspService.class).create();
        service = ((RtspService.LocalBinder) controller.get().onBind(new Intent())).getService();
        service.setListener(listener);
    }

    @After
    public void tearDown() {
        // The shadow codec registrations are static, so they are cleared before the next test
        // registers them again.
        controller.destroy();
        receiver.stop();
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
    }

    /**
     * Waits, running the main looper when idle is set. RtspClient's poll loop moves Robolectric's clock on
     * (SystemClock.sleep), so the main looper is not run while connect()'s 5 s stop task is pending.
     */
    private static void await(String what, boolean idle, BooleanSupplier done) throws InterruptedException {
        // The wait is bounded at 500 tries of 20 ms, about 10 s.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            if (idle) shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private void awaitLog(String text) throws InterruptedException {
        assertNotNull("receiver log lacks " + text, receiver.awaitLog(text, 3000));
    }

    /** The consent result: an intent carrying a projection token, as the system's consent screen returns it. */
    private static Intent consent() {
        Binder token = new Binder();
        // Through the proxy, asBinder returns the token, boolean methods return true, int methods
        // return 0 and all others return null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> m.getName().equals("asBinder") ? token
                        : m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null);
        // attachInterface makes a local interface query on the token return the proxy, so the
        // service gets the projection without a real system service.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    }

    @Test
    public void connectCastPauseResumeStopDisconnect() throws Exception {
        service.connect();
        // One idle runs the work connect posted. After that the wait leaves the looper alone, so
        // the 5 s stop task does not fire.
        shadowOf(Looper.getMainLooper()).idle();
        await("message 20", false, () -> messages.contains(20));
        awaitLog("OPTIONS: phone");
        awaitLog("RTCP link up, ssrc " + Constant.ssrc);

        // ScreenMainActivity.onActivityResult(101, RESULT_OK)
        service.initProjection(-1, consent());
        assertTrue(service.hasMediaProjection());
        service.requestPlay();
        // The status is set by hand, as the main screen sets it, so the next RTCP frame reports
        // casting.
        RtcpStatus.rtspStatus = RtspStatus.IS_CAST;
        awaitLog("ANNOUNCE: ");
        awaitLog("PLAY: ");
        // Advancing the clock 100 ms runs the delayed main-looper work that leads to message 24
        // and the media link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await("message 24", true, () -> messages.contains(24));
        awaitLog("MEDIA link up, ssrc " + Constant.ssrc);
        assertTrue(service.isRecording);
        await("encoder running", true, () -> ((MediaCodecEncoder) MediaCodecEncoder.getInstance()).isRunning());

        // the main screen's pause/resume (ScreenShowStatus 2)
        service.pauseRecording();
        RtcpStatus.rtspStatus = RtspStatus.IS_CAST_PAUSE;
        service.updateResponseCode(ResponseCodeStatus.UPDATE);
        awaitLog("rtsp IS_CAST_PAUSE");
        service.resumeRecording();
        RtcpStatus.rtspStatus = RtspStatus.IS_CAST;
        service.updateResponseCode(ResponseCodeStatus.UPDATE);
        // The trailing space keeps this match from being satisfied by "IS_CAST_PAUSE".
        awaitLog("rtsp IS_CAST ");

        // the receiver pauses the cast over RTCP; the main screen's handler pauses the phone's cast
        ScreenMainActivity screen = Robolectric.buildActivity(ScreenMainActivity.class).setup().get();
        // The private fields are reached through reflection. The screen then uses this service,
        // and its own listener handles what the service reports.
        Field field = ScreenMainActivity.class.getDeclaredField("rtspService");
        field.setAccessible(true);
        field.set(screen, service);
        field = ScreenMainActivity.class.getDeclaredField("rtspListener");
        field.setAccessible(true);
        service.setListener((RtspService.RtspListener) field.get(screen));
        try {
            receiver.command("pause");
            // The screen's handler must stop recording and leave the status at IS_CAST_PAUSE.
            await("RTCP pause", true, () -> !service.isRecording);
            assertEquals(RtspStatus.IS_CAST_PAUSE, RtcpStatus.rtspStatus);
        } finally {
            service.setListener(listener);
            EventBus.getDefault().unregister(screen); // the screen is left undestroyed: keep it off later tests' events
        }

        // Stopping the projection must send BYE, stop the encoder and end the thread named
        // "AudioEncode".
        service.stopMediaProjection();
        awaitLog("BYE: ");
        assertFalse(service.hasMediaProjection());
        assertFalse(service.isRecording);
        await("encoder stopped", true, () -> !((MediaCodecEncoder) MediaCodecEncoder.getInstance()).isRunning());
        await("audio drain thread ended", true, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("AudioEncode")));

        // Release must send TEARDOWN. Message 21 must appear, and no error may occur anywhere in
        // the flow.
        service.release();
        awaitLog("TEARDOWN: ");
        assertTrue(messages.contains(21));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void noAnswerIsError2() throws Exception {
        // With no OPTIONS answer, advancing the clock 5 s runs connect's stop task, which must
        // give exactly one error 2 and message 21.
        receiver.register("OPTIONS", (q, s) -> null);
        service.connect();
        shadowOf(Looper.getMainLooper()).idle();
        awaitLog("LRTSP OPTIONS");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(List.of(2), errors);
        assertTrue(messages.contains(21));
    }

    @Test
    // real-time SystemClock.sleep: RtspClient's poll loop must not run the clock past the 5 s connect timeout
    @org.robolectric.annotation.Config(shadows = com.talrarex.client.activity.MainScreenTest.RealSleepSystemClock.class)
    public void refusalsReachTheListener() throws Exception {
        // A share code on the receiver makes it answer 406. The clock is then run past the stop
        // task, and the service is destroyed and bound again so the second attempt starts fresh.
        receiver.code = "4321";
        service.connect();
        shadowOf(Looper.getMainLooper()).idle();
        await("406", false, () -> statuses.contains("406"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        controller.destroy();
        bindService();

        receiver.code = null;
        // A refusing receiver answers 401. Both refusals must arrive as response statuses and
        // never as error codes.
        receiver.refuse = true;
        service.connect();
        shadowOf(Looper.getMainLooper()).idle();
        await("401", false, () -> statuses.contains("401"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(errors.isEmpty());
    }
}

/*
 * Drives the USB cast end to end under Robolectric. A loopback socket stands in for the accessory
 * link: the app uses one end through the descriptor that openAccessory returns, and a UsbSink
 * speaking the receiver protocol holds the other. Shadows supply what the JVM lacks: the accessory
 * descriptor, closing it, the compat change for projections, and the surface-only end-of-stream
 * rule. Each test starts from a fresh socket pair, sink and pass-through AVC and AAC encoders made
 * in setUp. startCast walks attach, consent and service start, helpers reach the encoders by
 * reflection, and await pumps the main looper while polling so that posted work runs.
 */
package com.gardelia.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.compat.CompatChanges;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.gardelia.usb.configuration.VideoConfiguration;
import com.gardelia.usb.encode.AudioEncoder;
import com.gardelia.usb.encode.VideoEncoder;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import receiver.UsbSink;
import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbCastTest.LinkedUsbManager.class, UsbCastTest.ClosablePfd.class, UsbCastTest.TargetSdkCompat.class,
        UsbCastTest.SurfaceInputCodec.class})
public class UsbCastTest {
    /** The accessory's file descriptor is the phone end of a loopback socket whose other end the sink drives. */
    @Implements(UsbManager.class)
    public static class LinkedUsbManager extends ShadowUsbManager {
        /**
         * Set by setUp before any openAccessory call; it is static because Robolectric creates the
         * shadow itself, so the test has no other way to hand it the channel.
         */
        static SocketChannel phoneEnd;

        @Implementation
        @Override
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            // Takes the stock descriptor and rewrites its integer fd in place, so reads and writes
            // on it reach the socket instead.
            ParcelFileDescriptor fd = super.openAccessory(accessory);
            try {
                Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                Unsafe unsafe = (Unsafe) theUnsafe.get(null);
                // Reads the channel's native descriptor number from its fdVal field by offset and
                // stores it into the FileDescriptor's fd field, without setAccessible on java.io.
                int socket = unsafe.getInt(phoneEnd, unsafe.objectFieldOffset(phoneEnd.getClass().getDeclaredField("fdVal")));
                unsafe.putInt(fd.getFileDescriptor(), unsafe.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd")), socket);
            } catch (ReflectiveOperationException e) {
                // A missing field fails the test at once rather than leaving the descriptor on the
                // stock file.
                throw new AssertionError(e);
            }
            return fd;
        }
    }

    /** Closes the descriptor itself: the stock close needs java.io opened to reflection, which this JVM setup does not do. */
    @Implements(ParcelFileDescriptor.class)
    public static class ClosablePfd extends ShadowParcelFileDescriptor {
        @Implementation
        @Override
        protected void close() throws IOException {
            // Closing a FileInputStream built on the descriptor closes the native fd under it,
            // which here is the socket end or the temp file.
            new FileInputStream(getFileDescriptor()).close();
        }
    }

    /** Compat changes as the app's targetSdkVersion 30 sees them: projections need no callback (enabled since 34). */
    @Implements(CompatChanges.class)
    public static class TargetSdkCompat {
        @Implementation
        protected static boolean isChangeEnabled(long changeId) {
            // Every other change id reads as enabled.
            return changeId != 269849258L;
        }
    }

    /** As on a device, signalEndOfInputStream is refused by a codec that takes its input from buffers, not a surface. */
    @Implements(MediaCodec.class)
    public static class SurfaceInputCodec extends ShadowMediaCodec {
        /**
         * Held per codec instance and set only once createInputSurface has been called on it.
         */
        private boolean surfaceInput;

        @Implementation
        protected Surface createInputSurface() {
            surfaceInput = true;
            // No real Surface exists here; returning null still marks this codec as surface-fed.
            return null;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // Code that signals end of input on a buffer-fed codec fails here as it would on a
            // device.
            if (!surfaceInput) throw new IllegalStateException();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private UsbSink sink;
    private Socket sinkEnd;
    private ServiceController<UsbControlService> service;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port and backlog 1 covers the single connection; the listening
        // socket closes with the try block while the accepted socket stays open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Connecting before accept works because the connection completes in the backlog.
            LinkedUsbManager.phoneEnd = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            sinkEnd = server.accept();
            sink = new UsbSink(sinkEnd.getInputStream(), sinkEnd.getOutputStream(), 1280, 720, 240);
        }
        sink.start();
        // The fake AVC encoder copies input to output unchanged, so bytes queued by encode() come
        // out as the stream the sink must receive; 200_000-byte buffers fit the 100_000-byte test
        // frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(200_000, 200_000,
                (in, out) -> out.put(in)));
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
        // AAC is put in the codec list with a 48 kHz stereo capability, and addEncoder below gives
        // it the same pass-through processing.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(aac).setIsEncoder(true).build()).build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() throws IOException {
        // service stays null when a test never calls startCast, as in the refused-format test, so
        // only started services are destroyed.
        if (service != null) {
            service.destroy();
        }
        // Closes the sink's socket; setUp builds a new pair for the next test.
        sinkEnd.close();
    }

    /** Accessory attached -> consent -> service -> query -> available -> encoder -> framed packets; then the stops. */
    @Test
    public void accessoryCastsTheScreenToTheSink() throws Exception {
        startCast();
        // Waits until the sink has counted one query from the source.
        await(() -> sink.queries == 1);
        // The display-added log marks the end of the start sequence; frames are fed only after it.
        await(() -> ShadowLog.getLogsForTag("SourceSendActivity").stream()
                .anyMatch(log -> log.msg.equals("MSG_DISPATCH_DISPLAY_ADDED")));
        // An Annex-B SPS (NAL 0x67) and PPS (NAL 0x68), each after a 4-byte start code; the bytes
        // after the headers are arbitrary.
        byte[] config = {0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3};
        // A 100_000-byte IDR frame (start code, then NAL 0x65, rest zeros), larger than one 64 KiB
        // message, so it has to be split.
        byte[] frame = new byte[100_000];
        frame[3] = 1;
        frame[4] = 0x65;
        encode(config, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        encode(frame, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        // With the pass-through codec, the sink's reassembled video must equal config followed by
        // frame.
        await(() -> sink.video().length == config.length + frame.length);
        byte[] expected = new byte[config.length + frame.length];
        System.arraycopy(config, 0, expected, 0, config.length);
        System.arraycopy(frame, 0, expected, config.length, frame.length);
        assertArrayEquals(expected, sink.video());
        // Three messages: one for the config and two for the frame, since 100_000 bytes cannot fit
        // in one message of at most 64 KiB.
        assertEquals(3, sink.videoMessages);
        assertTrue(sink.maxMessage <= 64 * 1024);

        // "Not available" from the sink stops the source: the sink counts one stop and the
        // controller's encoder goes away.
        sink.sendNotAvailable();
        await(() -> sink.stops == 1);
        await(() -> encoder() == null);

        // The sink comes back: the source starts again; then 15 s of screen-off stop it.
        sink.sendAvailable();
        // A new "available" starts a new encoder.
        await(() -> encoder() != null);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // idleFor moves the main looper's clock 16 s, past the 15 s delay, so the delayed stop
        // runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        await(() -> sink.stops == 2);
        await(() -> encoder() == null);

        // Detach arrives as a broadcast; idle runs its receiver, after which the service has
        // stopped itself.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Stopping the cast ends the audio encoder: its drain thread exits, its codec is released and its lock freed. */
    @Test
    public void stopEndsTheAudioEncoder() throws Exception {
        startCast();
        await(() -> audioEncoder() != null);
        AudioEncoder audio = audioEncoder();
        // The drain thread is taken before the stop, because the stop clears the controller's
        // reference to the encoder.
        HandlerThread drain = ReflectionHelpers.getField(audio, "encodeThread");
        sink.sendNotAvailable();
        await(() -> audioEncoder() == null);
        // A bounded join makes a thread that never exits fail the assertion instead of hanging the
        // test.
        drain.join(2000);
        assertFalse(drain.isAlive());
        assertNull(ReflectionHelpers.getField(audio, "codec"));
        // A lock still held after the stop would block any later codec access.
        assertFalse(((ReentrantLock) ReflectionHelpers.getField(audio, "codecLock")).isLocked());
    }

    /** An encoder that refuses the format leaves no codec; starting then starts no drain thread. */
    @Test
    public void encoderRefusingTheFormatStartsNothing() {
        // Registers for video/avc an encoder whose configure throws, as a device codec can for an
        // unsupported size.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1, 1, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalArgumentException("size not supported");
            }
        }));
        VideoEncoder encoder = new VideoEncoder(VideoConfiguration.getDefaultVideoConfiguration());
        // Without a configured codec there is no input surface.
        assertNull(encoder.getInputSurface());
        encoder.startEncoding();
        // startEncoding with no codec leaves encodeThread unset.
        assertNull(ReflectionHelpers.getField(encoder, "encodeThread"));
    }

    private AudioEncoder audioEncoder() {
        // The screen controller and its audio encoder are read by reflection; this returns null
        // while no stream is running.
        Object screen = ReflectionHelpers.getField(service.get().streamController, "mVideoController");
        return ReflectionHelpers.getField(screen, "mAudioEncoder");
    }

    private void startCast() {
        UsbAccessory accessory = new UsbAccessory("Receiver", "Display", "sink", "1", null, "1");
        // setup() runs the activity through create, start and resume with the attach intent, as on
        // plugging in; the activity then asks for projection consent.
        ActivityController<SourceSendActivity> activity = Robolectric.buildActivity(SourceSendActivity.class,
                new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory)).setup();
        // The consent request is answered by hand with RESULT_OK and a fake grant, which leads the
        // activity to start the service.
        Intent consent = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        shadowOf(activity.get()).receiveResult(consent, Activity.RESULT_OK, projectionGrant());
        Intent start = shadowOf((android.app.Application) context).getNextStartedService();
        assertNotNull(start);
        // Robolectric does not run started services, so the recorded intent is fed to create and
        // onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(UsbControlService.class, start).create().startCommand(0, 1);
    }

    /** The consent result: a projection token the framework would hand out. */
    private static Intent projectionGrant() {
        Binder token = new Binder();
        // The proxy answers every call: asBinder returns the token, boolean methods true, int
        // methods 0, all others null, so calls on the projection succeed without a system service.
        Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? token
                        : method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? 0 : null);
        // attachInterface lets queryLocalInterface on the token hand back the proxy in-process
        // instead of going through IPC.
        token.attachInterface((IMediaProjection) projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        // Stored under the extra the framework reads the projection binder from.
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return data;
    }

    private MediaCodec encoder() {
        Object screen = ReflectionHelpers.getField(service.get().streamController, "mVideoController");
        Object videoEncoder = ReflectionHelpers.getField(screen, "mEncoder");
        // null while no stream runs; otherwise the video encoder's own codec.
        return videoEncoder == null ? null : ReflectionHelpers.getField(videoEncoder, "codec");
    }

    /** Stands in for the virtual display's pictures reaching the encoder's input surface. */
    private void encode(byte[] data, int flags) {
        MediaCodec codec = encoder();
        // Waits up to 1 s (the timeout is in microseconds) for a free input buffer.
        int index = codec.dequeueInputBuffer(1_000_000);
        ByteBuffer input = codec.getInputBuffer(index);
        input.put(data);
        // The presentation time is in microseconds; the flags tell config data from a key frame on
        // the way to the sink.
        codec.queueInputBuffer(index, 0, data.length, System.nanoTime() / 1000, flags);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s; each round runs pending main-looper work so posted
        // callbacks can happen, and the final assert reports a timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}

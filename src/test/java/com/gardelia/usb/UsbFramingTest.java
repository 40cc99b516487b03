/*
 * Checks the accessory wire format, the packer that splits encoded video into messages, and the
 * controller's handling of the sink's availability messages. A temp file opened read-write takes
 * the place of the accessory descriptor, so everything AccessoryConnection writes can be read back
 * from disk, and UsbCastTest's ClosablePfd lets it be closed. The framing test reads bytes, the
 * packer test captures listener callbacks, and the availability test drives onMessageReceived with
 * a recording screen controller and reads the static VideoConfiguration values it sets.
 */
package com.gardelia.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.gardelia.usb.accessory.AccessoryConnection;
import com.gardelia.usb.configuration.VideoConfiguration;
import com.gardelia.usb.controller.IUsbScreenController;
import com.gardelia.usb.controller.UsbStreamController;
import com.gardelia.usb.packet.StreamPacker;
import com.gardelia.usb.packet.TransportListener;
import com.gardelia.usb.video.OnAudioEncodeListener;
import com.gardelia.usb.video.OnVideoEncodeListener;
import com.talrarex.client.constant.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCastTest.ClosablePfd.class)
public class UsbFramingTest {
    private File file;
    private AccessoryConnection connection;

    @Before
    public void setUp() throws Exception {
        // A fresh file per test keeps the byte offsets in the assertions starting at zero.
        file = File.createTempFile("accessory", ".bin");
        connection = new AccessoryConnection(SourceSendActivity.logger,
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE));
    }

    @After
    public void tearDown() {
        connection.close();
        file.delete();
    }

    @Test
    public void messagesCarryTheEightByteHeaderAndFitOneEnvelope() throws Exception {
        // send reports whether the message was written.
        assertTrue(connection.send(1, 2, ByteBuffer.wrap(new byte[]{9, 8, 7})));
        assertTrue(connection.send(1, 4, null));
        // One byte over the content limit is refused and writes nothing, which is why the fourth
        // message starts right after the first two.
        assertFalse(connection.send(1, 2, ByteBuffer.allocate(AccessoryConnection.MAX_CONTENT_SIZE + 1)));
        assertTrue(connection.send(0x1234, 0xfffe, ByteBuffer.allocate(AccessoryConnection.MAX_CONTENT_SIZE)));
        byte[] written = Files.readAllBytes(file.toPath());
        // The header is two 16-bit big-endian fields and a 32-bit length, 8 bytes, then the
        // content: 8 + 3 = 11 bytes for the first message and 8 for the empty second, 19 in all.
        assertArrayEquals(new byte[]{0, 1, 0, 2, 0, 0, 0, 3, 9, 8, 7, 0, 1, 0, 4, 0, 0, 0, 0},
                java.util.Arrays.copyOf(written, 19));
        ByteBuffer last = ByteBuffer.wrap(written, 19, 8);
        // The fields read as unsigned, so 0xfffe survives the round trip.
        assertEquals(0x1234, last.getShort() & 0xffff);
        assertEquals(0xfffe, last.getShort() & 0xffff);
        assertEquals(AccessoryConnection.MAX_CONTENT_SIZE, last.getInt());
        // The full-size message fills exactly one envelope, ending the file.
        assertEquals(19 + AccessoryConnection.MAX_ENVELOPE_SIZE, written.length);
    }

    @Test
    public void packerSplitsFramesAndHandsOnSpsPps() {
        List<byte[]> packets = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        byte[][] spsPps = new byte[2][];
        StreamPacker packer = new StreamPacker();
        packer.setListener(new TransportListener() {
            @Override
            public void onPacket(byte[] data, int type) {
                packets.add(data);
                types.add(type);
            }

            @Override
            public void onSpsPps(byte[] sps, byte[] pps) {
                spsPps[0] = sps;
                spsPps[1] = pps;
            }
        });
        // The writer must be attached to the packer before any write reaches the listener.
        packer.packetWriter.attach(packer);
        // Two leading junk bytes are skipped by offset 2; the rest is an SPS with a 4-byte start
        // code and a PPS with a 3-byte one, split at the second start code.
        byte[] config = {7, 7, 0, 0, 0, 1, 0x67, 1, 0, 0, 1, 0x68, 2};
        packer.packetWriter.write(ByteBuffer.wrap(config), info(2, config.length - 2, MediaCodec.BUFFER_FLAG_CODEC_CONFIG));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 1}, spsPps[0]);
        assertArrayEquals(new byte[]{0, 0, 1, 0x68, 2}, spsPps[1]);
        // Four packets: the 11-byte config (13 minus the 2 skipped bytes), then the 150_000-byte
        // frame in chunks of MAX_CONTENT_SIZE, the last holding 150_000 - 2 * MAX_CONTENT_SIZE.
        packer.packetWriter.write(ByteBuffer.allocate(150_000), info(0, 150_000, MediaCodec.BUFFER_FLAG_KEY_FRAME));
        assertEquals(4, packets.size());
        assertEquals(11, packets.get(0).length);
        assertEquals(AccessoryConnection.MAX_CONTENT_SIZE, packets.get(1).length);
        assertEquals(150_000 - 2 * AccessoryConnection.MAX_CONTENT_SIZE, packets.get(3).length);
        // The key-frame flag arrives as the type of the frame's last chunk.
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, (int) types.get(3));
        packer.release();
        // After release a write produces no packet.
        packer.packetWriter.write(ByteBuffer.allocate(10), info(0, 10, 0));
        assertEquals(4, packets.size());
    }

    @Test
    public void sinkAvailableRules() throws Exception {
        List<Integer> started = new ArrayList<>();
        UsbStreamController controller = new UsbStreamController(RuntimeEnvironment.getApplication(), connection,
                new UsbStreamController.Callbacks() {
                    @Override
                    public void onDisplayAdded(String str) {
                    }

                    @Override
                    public void onDisplayRemoved(String str) {
                    }
                }, new RecordingScreen(started));
        // The screen size as the app sees it in portrait: 1080 wide, 2340 tall.
        Constant.screen_real_w = 1080;
        Constant.screen_real_h = 2340;
        // Message 1 of type 2 is "available", with three ints: width, height, dpi; width and
        // height 0 ask for full screen, so the default size becomes the long side by the short
        // side, 2340 by 1080, and startEncoder gets 640.
        controller.onMessageReceived(2, 1, ByteBuffer.allocate(12).putInt(0).putInt(0).putInt(640).flip());
        UsbCastTest.await(() -> started.size() == 1);
        assertEquals(640, (int) started.get(0));
        assertTrue(VideoConfiguration.isFullScreen);
        assertEquals(2340, VideoConfiguration.DEFAULT_WIDTH);
        assertEquals(1080, VideoConfiguration.DEFAULT_HEIGHT);
        // A repeated "available" while streaming is ignored; after "not available" a new one restarts.
        controller.onMessageReceived(2, 1, ByteBuffer.allocate(12).putInt(800).putInt(600).putInt(160).flip());
        // Message 2 is "not available" and has no body.
        controller.onMessageReceived(2, 2, ByteBuffer.allocate(0));
        controller.onMessageReceived(2, 1, ByteBuffer.allocate(12).putInt(800).putInt(600).putInt(160).flip());
        UsbCastTest.await(() -> started.size() == 2);
        assertEquals(160, (int) started.get(1));
        // 800 by 600 is not full screen, and its width becomes the default width.
        assertFalse(VideoConfiguration.isFullScreen);
        assertEquals(800, VideoConfiguration.DEFAULT_WIDTH);
        // Runs remaining main-looper work before teardown closes the connection.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MediaCodec.BufferInfo info(int offset, int size, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset and size pick the part of the buffer the packer reads; the presentation time is
        // 0.
        info.set(offset, size, 0, flags);
        return info;
    }

    /**
     * Every method is a no-op except startEncoder, which records the dpi it gets, the only signal
     * the availability test counts.
     */
    private static class RecordingScreen implements IUsbScreenController {
        private final List<Integer> started;

        RecordingScreen(List<Integer> started) {
            this.started = started;
        }

        @Override
        public void startEncoder(int dpi) {
            started.add(dpi);
        }

        @Override
        public void pauseEncoder() {
        }

        @Override
        public void rebootMediaCodec() {
        }

        @Override
        public void reset() {
        }

        @Override
        public void resumeEncoder() {
        }

        @Override
        public void setAudioEncoderListener(OnAudioEncodeListener listener) {
        }

        @Override
        public boolean setVideoBps(int bps) {
            return false;
        }

        @Override
        public void setVideoConfiguration(VideoConfiguration configuration) {
        }

        @Override
        public void setVideoEncoderListener(OnVideoEncodeListener listener) {
        }

        @Override
        public void setVideoFps(int fps) {
        }

        @Override
        public void stopEncoder() {
        }
    }
}

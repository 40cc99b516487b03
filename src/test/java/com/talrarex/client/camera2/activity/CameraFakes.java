/*
 * Builds the camera parts the Robolectric host lacks: cameras with characteristics, hand-made YUV
 * images and codecs that echo their input. FeedingImageReader is installed as a shadow through
 * @Config. Its static next image is what the frame listener gets when it acquires an image, so a
 * test sets next and then invokes the listener. Because the codecs copy input to output, the
 * encoded bytes a test sees are exactly the frame bytes handed to the encoder.
 */
package com.talrarex.client.camera2.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/** What the host lacks for the camera: a camera with sizes, YUV images, codecs that copy their input. */
final class CameraFakes {
    private CameraFakes() {
    }

    /** Hands the image set in {@link #next} to the camera's frame listener. */
    @Implements(ImageReader.class)
    public static class FeedingImageReader extends ShadowImageReader {
        /**
         * The field is static, so every reader shares it and it outlives a test; each test sets it
         * before triggering a frame.
         */
        static Image next;

        @Implementation
        public Image acquireNextImage() {
            // Returns the same image on every call, and null if nothing has been set.
            return next;
        }
    }

    /** Cameras "0" (back, sensor at 90 degrees) and "1" (front, 270), with flash, offering one preview size. */
    static void addCameras(Context context, int width, int height) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Ids 0 and 1 are registered as strings, the form CameraManager uses for camera ids.
        for (int id = 0; id < 2; id++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics sc = Shadow.extract(c);
            sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            sc.set(CameraCharacteristics.SENSOR_ORIENTATION, id == 0 ? 90 : 270);
            // There is one output configuration of format 0x22 at the given size, so the preview
            // has only this size to choose.
            StreamConfiguration[] configs = {new StreamConfiguration(0x22, width, height, false)};
            // 33333333 ns is the minimum frame duration, about 30 frames per second (1e9 /
            // 33333333 ≈ 30).
            StreamConfigurationDuration[] durations = {new StreamConfigurationDuration(0x22, width, height, 33333333L)};
            sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(configs, durations,
                    new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null,
                    null, null, null, false));
            shadowOf(manager).addCamera(String.valueOf(id), c);
        }
    }

    /** Encoders for H.264 and AAC whose output is their input. */
    static void addCopyingCodecs() {
        // Video codecs get 1 MiB input and output buffers and audio codecs get 4096 bytes; the
        // callback puts the whole input into the output.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    /** A YUV_420_888 image with the camera's semi-planar layout: plane 2 starts at V, plane 1 one byte later at U. */
    static Image semiPlanar(int width, int height, int rowStride, byte[] y, byte[] vu) {
        // Y rows are padded out to rowStride. For a 4x2 image with stride 6 the buffer has 12
        // bytes, and bytes 4-5 and 10-11 stay zero.
        byte[] yPadded = new byte[rowStride * height];
        for (int r = 0; r < height; r++) System.arraycopy(y, r * width, yPadded, r * rowStride, width);
        // The last chroma row has no padding: for 4x2 with stride 6 that is 6*0 + 4 = 4 bytes.
        byte[] vuPadded = new byte[rowStride * (height / 2 - 1) + width];
        for (int r = 0; r < height / 2; r++) System.arraycopy(vu, r * width, vuPadded, r * rowStride, width);
        // The two chroma planes start one byte apart, so each is one byte shorter than the shared
        // buffer. With {V0,U0,V1,U1}, V covers bytes 0-2 and U covers bytes 1-3, each with pixel
        // stride 2.
        int chroma = vuPadded.length - 1;
        // Planes are ordered Y, U, V, so the U plane is the one at offset 1.
        return image(width, height, plane(yPadded, 0, yPadded.length, rowStride, 1),
                plane(vuPadded, 1, chroma, rowStride, 2), plane(vuPadded, 0, chroma, rowStride, 2));
    }

    /** A YUV_420_888 image with separate U and V planes. */
    static Image planar(int width, int height, byte[] y, byte[] u, byte[] v, int chromaRowStride) {
        // Every plane has pixel stride 1 here; Y rows use the width as their stride and chroma
        // rows use chromaRowStride.
        return image(width, height, plane(y, 0, y.length, width, 1), plane(u, 0, u.length, chromaRowStride, 1),
                plane(v, 0, v.length, chromaRowStride, 1));
    }

    private static Image.Plane plane(byte[] data, int offset, int length, int rowStride, int pixelStride) {
        return new Image.Plane() {
            // slice makes index 0 the plane's first byte, so readers never see the offset and the
            // capacity equals length.
            final ByteBuffer buffer = ByteBuffer.wrap(data, offset, length).slice();

            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    private static Image image(int width, int height, Image.Plane yPlane, Image.Plane uPlane, Image.Plane vPlane) {
        Image.Plane[] planes = {yPlane, uPlane, vPlane};
        return new Image() {
            // 35 is the value of ImageFormat.YUV_420_888; timestamp, transform and scaling mode
            // are fixed at 0.
            @Override public int getFormat() { return 35; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            // close does nothing, so the same image can be fed again.
            @Override public void close() { }
        };
    }
}

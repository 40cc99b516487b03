/*
 * Turns a three-plane YUV 4:2:0 Image into one byte array of width*height*3/2 bytes: the full Y
 * plane, then interleaved V,U pairs. Row padding is removed through stripRowPadding. The chroma
 * path depends on whether plane 2 is planar (pixel stride 1) or already interleaved.
 */
package com.talrarex.client.image;

import android.media.Image;

import java.nio.ByteBuffer;

public class YuvImageConverter {

    /**
     * Example: a 4x2 image gives a 12-byte array, with 8 Y bytes followed by 4 chroma bytes, which
     * are 2 V,U pairs for the single chroma row.
     */
    public static byte[] toYuv420(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();

        ByteBuffer yBuffer = stripRowPadding(image.getPlanes()[0].getBuffer(), image.getWidth(), image.getPlanes()[0].getRowStride(), image.getHeight(), false);

        ByteBuffer uBuffer;
        // Pixel stride 1 means U and V sit in separate planes, so they are interleaved here, V
        // from plane 2 before U from plane 1, both read at the same offset computed from plane 1's
        // strides.
        if (image.getPlanes()[2].getPixelStride() == 1) {
            ByteBuffer temp_u = image.getPlanes()[1].getBuffer();
            ByteBuffer temp_v = image.getPlanes()[2].getBuffer();

            int rowStride = image.getPlanes()[1].getRowStride();
            int pixelStride = image.getPlanes()[1].getPixelStride();

            int temp_length = (height * width) / 2;
            byte[] temp = new byte[temp_length];
            int cursor = 0;

            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < width / 2; col++) {
                    int positionV = (row * rowStride) + (col * pixelStride);
                    temp[cursor++] = temp_v.get(positionV);//V
                    temp[cursor++] = temp_u.get(positionV);//U
                }
            }
            uBuffer = ByteBuffer.allocate(temp_length);
            uBuffer.put(temp);
            uBuffer.flip();
        } else {
            // For interleaved chroma, plane 2's buffer already holds V,U pairs at width bytes per
            // chroma row, so only the padding is stripped.
            uBuffer = stripRowPadding(image.getPlanes()[2].getBuffer(), image.getWidth(), image.getPlanes()[2].getRowStride(), image.getHeight() / 2, true);
        }

        int length = yBuffer.remaining();
        int vPos = length + uBuffer.remaining();

        byte[] combined = new byte[(width * height * 3) / 2];
        yBuffer.get(combined, 0, length);
        uBuffer.get(combined, length, vPos - length);
        // The byte missing from plane 2 is taken from the last byte of plane 1 and fills the final
        // slot; the planar branch has already filled it.
        if (image.getPlanes()[2].getPixelStride() != 1) {
            ByteBuffer vBuffer = image.getPlanes()[1].getBuffer();
            combined[combined.length - 1] = vBuffer.get(vBuffer.capacity() - 1);
        }
        return combined;
    }

    /**
     * Removes padding at the ends of each row of the plane of an image
     *
     * @param buffer    from {@link android.media.Image.Plane#getBuffer()}
     * @param rowStride from {@link android.media.Image.Plane#getRowStride()}
     * @return a Buffer without padding
     */
    private static ByteBuffer stripRowPadding(ByteBuffer buffer, int rowSize, int rowStride, int rowCount, boolean isUV) {
        // If no padding, short-circuit
        if (rowSize == rowStride) {
            // Returns the caller's own buffer, not a copy, with its position left as it was.
            return buffer;
        }
        int offset = buffer.position();
        int capacity = buffer.capacity();
        int bufferSize = rowSize * rowCount;
        byte[] temp = new byte[bufferSize];

        int cursor = 0;

        for (int i = 0; i < rowCount; ++i) {
            // Each row starts rowStride bytes after the previous one; for example, rowSize 4 and
            // rowStride 8 copy bytes 0-3 and 8-11 relative to the starting position.
            buffer.position(offset);
            offset += rowStride;
            int width = rowSize;
            // For chroma the last row takes rowSize-1 bytes, which leaves the final byte of the
            // result zero for toYuv420 to fill.
            if (isUV && i == rowCount - 1) {
                width = rowSize - 1;
            }
            buffer.get(temp, cursor, width);
            cursor += width;
        }

        ByteBuffer strippedBuffer = ByteBuffer.allocate(bufferSize);
        strippedBuffer.put(temp);
        strippedBuffer.flip();
        return strippedBuffer;
    }
}

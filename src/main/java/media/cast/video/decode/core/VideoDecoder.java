/*
 * start creates a MediaCodec for the fixed width and height and configures it with the current
 * surface. decodeFrame then feeds one access unit, renders every frame already decoded and reports
 * output format changes to the size listener. reset flushes pending buffers, and release stops and
 * frees the codec so that a later start builds a new one. Codec access is synchronized on this
 * object, so the thread feeding frames and the thread releasing the decoder do not overlap.
 */
package media.cast.video.decode.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * H.264 (Annex-B, SPS/PPS in band) decoder over MediaCodec that renders onto a Surface. Frames that
 * arrive before start() or after release() are dropped.
 */
public class VideoDecoder {
    private static final String TAG = "VideoDecoder";
    private static final String MIME = "video/avc";
    /**
     * Wait of up to 10 ms for a free input buffer.
     */
    private static final long TIMEOUT_US = 10000;

    public interface OnSizeChangeListener {
        void onSizeChange(int width, int height);
    }

    private final int width;
    private final int height;
    private Surface surface;
    private OnSizeChangeListener sizeChangeListener;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    VideoDecoder(int width, int height, Surface surface) {
        this.width = width;
        this.height = height;
        this.surface = surface;
    }

    /**
     * The surface is only read by configure in start, so a new one takes effect with the next
     * codec, not the running one.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        this.sizeChangeListener = listener;
    }

    public synchronized void start() {
        if (codec != null) {
            return;
        }
        try {
            codec = MediaCodec.createDecoderByType(MIME);
            codec.configure(MediaFormat.createVideoFormat(MIME, width, height), surface, null, 0);
            codec.start();
        } catch (Exception e) {
            Log.e(TAG, "start failed", e);
            // Null keeps decodeFrame a no-op and lets a later start try again.
            codec = null;
        }
    }

    /**
     * @param keyFrame marks the buffer as a key frame; the decoder finds key frames itself anyway
     */
    public synchronized void decodeFrame(byte[] frame, boolean keyFrame) {
        if (codec == null) {
            return;
        }
        try {
            int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
            // If no input buffer frees up within the timeout, this frame is dropped.
            if (inIndex >= 0) {
                ByteBuffer input = codec.getInputBuffer(inIndex);
                input.clear();
                input.put(frame);
                // Presentation time is in microseconds, taken from the monotonic clock.
                codec.queueInputBuffer(inIndex, 0, frame.length, System.nanoTime() / 1000,
                        keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            }
            int outIndex;
            // Drains without waiting until the codec has nothing ready; other negative codes are
            // skipped.
            while ((outIndex = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    // The size reported comes from the output format and can differ from the
                    // configured width and height.
                    if (sizeChangeListener != null && format.containsKey(MediaFormat.KEY_WIDTH)) {
                        sizeChangeListener.onSizeChange(format.getInteger(MediaFormat.KEY_WIDTH),
                                format.getInteger(MediaFormat.KEY_HEIGHT));
                    }
                } else if (outIndex >= 0) {
                    // Passing true renders the frame onto the surface instead of only freeing the
                    // buffer.
                    codec.releaseOutputBuffer(outIndex, true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "decodeFrame failed", e);
        }
    }

    /** Readies the decoder for a new stream. */
    public synchronized void reset() {
        if (codec != null) {
            try {
                codec.flush();
            } catch (Exception e) {
                Log.e(TAG, "reset failed", e);
            }
        }
    }

    synchronized void release() {
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                Log.e(TAG, "release failed", e);
            }
            // Cleared even when stop or release throws, so start can create a fresh codec.
            codec = null;
        }
    }
}

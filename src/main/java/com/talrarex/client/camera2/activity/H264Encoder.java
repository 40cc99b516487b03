/*
 * A process-wide singleton: callers set size, bit rate, frame rate, key-frame interval and
 * listener, and start builds a codec from them. putFrame feeds one frame and drains under the same
 * lock as start, stop and release, so codec calls never overlap. Output format changes refresh the
 * cached SPS and PPS, and key frames missing them get them put in front before reaching the
 * listener. stop halts the codec; release frees it.
 */
package com.talrarex.client.camera2.activity;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import media.screencast.sdk.encode.video.MediaEncoder;
import virtual.display.CodecLog;

import java.nio.ByteBuffer;

/**
 * Encodes the camera's NV12 frames to H.264 through input buffers (COLOR_FormatYUV420SemiPlanar).
 * Each putFrame queues one frame and drains the output that is ready, with the screen encoder's
 * rules: codec-config buffers are not frames, SPS/PPS of a new output format go to onCodecConfig
 * and are put in front of key frames that do not carry them.
 */
public class H264Encoder {
    private static final String MIME = "video/avc";
    /**
     * Shared by every caller, so settings and listener carry over from one start to the next.
     */
    private static H264Encoder instance;

    /**
     * Read only by start; a change takes effect on the next start.
     */
    private int width;
    private int height;
    private int bitRate;
    private int frameRate;
    private int iFrameInterval;
    private MediaEncoder.EncodedFrameListener listener;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private byte[] sps;
    private byte[] pps;
    /**
     * Volatile so isRunning can read it without the lock.
     */
    private volatile boolean running;

    public static synchronized H264Encoder getInstance() {
        if (instance == null) {
            instance = new H264Encoder();
        }
        return instance;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    public void setFrameListener(MediaEncoder.EncodedFrameListener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Builds and starts a codec from the current settings. A running one is stopped and released
     * first, so a new size takes effect.
     */
    public synchronized void start() {
        if (running) {
            stop();
            // stop alone keeps the old codec object; release is what frees it before a new one is
            // made.
            release();
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        // Input is NV12 bytes written straight into input buffers; no surface is configured.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        // Variable bit rate, so bitRate is a target.
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        try {
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // Cleared so parameter sets from a previous codec never go in front of this codec's
            // key frames.
            sps = null;
            pps = null;
            running = true;
        } catch (Exception e) {
            CodecLog.error("H264Encoder", "start: " + e);
            // A failed start leaves running false and codec null, so putFrame drops every frame.
            release();
        }
    }

    /**
     * Dropped while not running. A frame that finds no free input buffer within 10 ms is dropped.
     */
    public synchronized void putFrame(byte[] nv12) {
        if (!running) {
            return;
        }
        try {
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                input.put(nv12);
                // Timestamps are microseconds from System.nanoTime at queue time; flags 0 marks an
                // ordinary frame.
                codec.queueInputBuffer(index, 0, nv12.length, System.nanoTime() / 1000, 0);
            }
            // Drains after every queue attempt, even a dropped one, so waiting output keeps
            // moving.
            drain();
        } catch (Exception e) {
            CodecLog.error("H264Encoder", "putFrame: " + e);
        }
    }

    private void drain() {
        int index;
        // Zero timeout: the loop takes whatever is ready and stops at the first TRY_AGAIN_LATER;
        // other negative codes are skipped.
        while ((index = codec.dequeueOutputBuffer(bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                resetOutputFormat();
            } else if (index >= 0) {
                drainOutput(index);
            }
        }
    }

    private void drainOutput(int index) {
        ByteBuffer encoded = codec.getOutputBuffer(index);
        // Codec-config and empty buffers send nothing, but are still released below.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size != 0 && encoded != null) {
            encoded.position(bufferInfo.offset);
            encoded.limit(bufferInfo.offset + bufferInfo.size);
            byte[] data = new byte[bufferInfo.size];
            encoded.get(data);
            boolean keyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            // Tests for a 4-byte start code followed by NAL type 7: a header byte 0x67 gives 0x67
            // & 0x1f = 7.
            boolean hasSps = data.length > 5 && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1
                    && (data[4] & 0x1f) == 7;
            if (keyFrame && !hasSps && sps != null && pps != null) {
                // Example: a 12-byte SPS, an 8-byte PPS and a 5000-byte frame give a 5020-byte
                // frame with the SPS first.
                byte[] tmp = new byte[sps.length + pps.length + data.length];
                System.arraycopy(sps, 0, tmp, 0, sps.length);
                System.arraycopy(pps, 0, tmp, sps.length, pps.length);
                System.arraycopy(data, 0, tmp, sps.length + pps.length, data.length);
                data = tmp;
            }
            if (listener != null) {
                listener.onEncodedFrame(data, keyFrame);
            }
        }
        // Every dequeued buffer goes back to the codec, whether it was sent or not.
        codec.releaseOutputBuffer(index, false);
    }

    /** Caches csd-0/csd-1 as SPS/PPS; a missing key keeps the previous value. */
    private void resetOutputFormat() {
        MediaFormat format = codec.getOutputFormat();
        if (format.containsKey("csd-0")) {
            sps = bytes(format.getByteBuffer("csd-0"));
        }
        if (format.containsKey("csd-1")) {
            pps = bytes(format.getByteBuffer("csd-1"));
        }
        if (listener != null) {
            // On the first change with a key missing, that array is null.
            listener.onCodecConfig(sps, pps);
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // The duplicate and rewind read the whole buffer from 0 without moving the format's own
        // buffer position.
        ByteBuffer copy = buffer.duplicate();
        copy.rewind();
        byte[] out = new byte[copy.remaining()];
        copy.get(out);
        return out;
    }

    public synchronized void stop() {
        if (running) {
            running = false;
            try {
                // Leaves codec set; a later start or release frees it.
                codec.stop();
            } catch (Exception e) {
                CodecLog.error("H264Encoder", "stop: " + e);
            }
        }
    }

    public synchronized void release() {
        // Clears running even when stop was skipped, so putFrame stops at once.
        running = false;
        if (codec != null) {
            try {
                codec.release();
            } catch (Exception e) {
                CodecLog.error("H264Encoder", "release: " + e);
            }
            codec = null;
        }
    }
}

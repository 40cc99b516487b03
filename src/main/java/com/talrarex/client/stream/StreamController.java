/*
 * Connects a screen video encoder singleton and, on API 29 and above, an AudioEncoder to a sender;
 * encoded frames, codec config and AAC buffers go out as packets through it. start and stop post
 * their work to a shared task executor, so setup and teardown finish later on that thread. The
 * start task does nothing if no sender is set when it runs. Callbacks read sender once into a
 * local because stop clears it on the task thread.
 */
package com.talrarex.client.stream;

import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.blankj.utilcode.util.LogUtils;
import com.jaldeza.codec.encode.screen.encoder.Encoder;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.constant.MediaCodecConfig;
import com.talrarex.client.rtcp.RtcpStatus;
import com.talrarex.client.rtcp.status.AudioStatus;
import com.talrarex.client.sender.ConnectionEvents;
import com.talrarex.client.sender.SenderMarker;
import com.talrarex.client.utils.AppExecutors;

import media.screencast.sdk.encode.video.MediaCodecEncoder;
import media.screencast.sdk.encode.video.MediaEncoder;

import java.nio.ByteBuffer;

public class StreamController implements MediaEncoder.EncodedFrameListener, OnAudioEncodeListener {
    private final MediaProjection mediaProjection;
    /**
     * Cast to ConnectionEvents wherever it is used, so a sender must implement that interface.
     */
    private SenderMarker sender;
    private interface Task {
        void run();
    }
    private AudioEncoder audioEncoder;
    /**
     * Checked for each audio buffer in onAudioEncode, separately from AudioEncoder's own muted
     * flag; the start task resets it to false.
     */
    private boolean audioMuted = false;

    public StreamController(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;

        ((MediaCodecEncoder) MediaCodecEncoder.getInstance()).setEncoderType(Encoder.Type.MFR);

        ((MediaCodecEncoder) MediaCodecEncoder.getInstance()).setMediaProjection(mediaProjection);
    }

    /**
     * Tasks run on the task executor, so start and stop return before the work is done. Their
     * synchronized only covers posting the task.
     */
    private void executeTask(Task task) {
        LogUtils.d("jdoe-StreamController", "executeTask()");
        AppExecutors.getInstance().taskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }


    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public void onEncodedFrame(byte[] bytes, boolean isKeyFrame) {
        // Read once: stop clears the field on the task thread while frames still arrive.
        SenderMarker current = sender;
        if (current != null) {
            // packet type: 2 for a key frame, 3 for any other frame
            ((ConnectionEvents) current).sendPacket(bytes, isKeyFrame ? 2 : 3);
        }
    }

    @Override
    public void onCodecConfig(byte[] sps, byte[] pps) {

        SenderMarker current = sender;
        // sps and pps are forwarded only when the sender is a ConnectionEvents.
        if (current != null && current instanceof ConnectionEvents) {
            ((ConnectionEvents) current).sendCodecConfig(sps, pps);
        }
    }

    public void pause() {
        synchronized (this) {
            ((MediaCodecEncoder) MediaCodecEncoder.getInstance()).pause();
            // audioEncoder is null before the start task runs and on API below 29; muting keeps
            // capture and encoding running and only stops delivery.
            if (audioEncoder != null) {
                audioEncoder.setMuted(true);
            }
            LogUtils.d("jdoe-StreamController", "pause()");
        }
    }

    public void resume() {
        synchronized (this) {
            ((MediaCodecEncoder) MediaCodecEncoder.getInstance()).resume();
            if (audioEncoder != null) {
                audioEncoder.setMuted(false);
            }
            LogUtils.d("jdoe-StreamController", "resume()");
        }
    }

    public void setSender(SenderMarker sender) {
        this.sender = sender;
    }

    public void setAudioMuted(boolean mute) {
        this.audioMuted = mute;
    }

    public synchronized void start() {
        executeTask(() -> {
            SenderMarker current = sender;
            // With no sender, nothing is started, not even the video encoder.
            if (current == null) return;
            ((ConnectionEvents) current).startSending();

            MediaCodecEncoder mediaCodecEncoder = (MediaCodecEncoder) MediaCodecEncoder.getInstance();

            mediaCodecEncoder.setResolution(MediaCodecConfig.screen_w, MediaCodecConfig.screen_h);


            mediaCodecEncoder.setBitRate(MediaCodecConfig.KEY_BIT_RATE);
            mediaCodecEncoder.setFrameRate(MediaCodecConfig.VIDEO_FPS);
            mediaCodecEncoder.setIFrameInterval(MediaCodecConfig.KEY_I_FRAME_INTERVAL);
            mediaCodecEncoder.setEncodedFrameListener(this);
            mediaCodecEncoder.start();

            // Playback capture needs API 29, so the audio status and the Constant.audio flag (1 or
            // 0) are set to match.
            if (Build.VERSION.SDK_INT >= 29) {
                Constant.audio = 1;
                RtcpStatus.audioStatus = AudioStatus.OPEN;
                audioMuted = false;
                // Each start builds a new AudioEncoder with this object as its listener.
                audioEncoder = new AudioEncoder(mediaProjection, this);
                audioEncoder.startEncoding();
            } else {
                RtcpStatus.audioStatus = AudioStatus.CLOSE;
                Constant.audio = 0;
            }

            LogUtils.d("jdoe-StreamController", "start()");
        });

    }


    public synchronized void stop() {
        executeTask(() -> {
            // Sending stops and sender is cleared first, so frames still arriving are dropped by
            // the callbacks.
            if (sender != null) {
                ((ConnectionEvents) sender).stopSending();
                sender = null;
            }
            ((MediaCodecEncoder) MediaCodecEncoder.getInstance()).setEncodedFrameListener(null);
            // The video encoder is stopped and released only if it is still running.
            if (((MediaCodecEncoder) MediaCodecEncoder.getInstance()).isRunning()) {
                ((MediaCodecEncoder) MediaCodecEncoder.getInstance()).stop();
                ((MediaCodecEncoder) MediaCodecEncoder.getInstance()).release();
            }
            if (audioEncoder != null) {
                audioEncoder.stopEncoding();
                // A later start builds a new AudioEncoder.
                audioEncoder = null;
            }

            LogUtils.d("jdoe-StreamController", "mVideoController.stop()");
        });
    }


    @Override
    public void onAudioEncode(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Position and limit are narrowed to the valid range before copying, because the codec
        // buffer is released once this returns; for example, offset 0 and size 371 give a 371-byte
        // array.
        byteBuffer.position(bufferInfo.offset);
        byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
        byte[] bytes = new byte[bufferInfo.size];
        byteBuffer.get(bytes, 0, bytes.length);

        SenderMarker current = sender;
        // Audio packets are sent with type 5.
        if (current != null && !audioMuted) {
            ((ConnectionEvents) current).sendPacket(bytes, 5);
        }
    }
}

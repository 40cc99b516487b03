/*
 * Bridges the encoders to a network sender. As the H264Encoder singleton's frame listener it
 * forwards encoded video and codec config, and as the AudioEncoder's listener it forwards encoded
 * audio, each through the sender cast to ConnectionEvents. setSender must come before
 * startStreaming, which returns without starting the encoder when no sender is set. stopStreaming
 * clears the sender, detaches and releases the encoder and stops audio. The callbacks copy the
 * sender field into a local once, so a concurrent stopStreaming makes them skip the packet.
 */
package com.talrarex.client.camera2.activity;

import android.media.MediaCodec;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.audio.AudioEncoder;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.constant.MediaCodecConfig;
import com.talrarex.client.sender.ConnectionEvents;
import com.talrarex.client.sender.SenderMarker;
import com.talrarex.client.stream.OnAudioEncodeListener;

import media.screencast.sdk.encode.video.MediaEncoder;

import java.nio.ByteBuffer;

public class CameraStreamer implements MediaEncoder.EncodedFrameListener , OnAudioEncodeListener {
    private SenderMarker sender;
    private boolean audioMuted = false;
    private AudioEncoder audioEncoder;

    public CameraStreamer(){
    }

    @Override
    public void onEncodedFrame(byte[] data, boolean keyFrame) {
        // Read once: stopStreaming may clear it on another thread.
        SenderMarker sender = this.sender;
        if (sender != null) {
            // Packet type flags used in this class: 2 for a key frame, 3 for other video frames
            // and 5 for audio in onAudioEncode.
            int flag = keyFrame ? 2 : 3;
            ((ConnectionEvents)sender).sendPacket(data, flag);
        }
    }

    @Override
    public void onCodecConfig(byte[] sps, byte[] pps) {
        SenderMarker sender = this.sender;
        if (sender != null && sender instanceof ConnectionEvents) {
            ((ConnectionEvents)sender).sendCodecConfig(sps,pps);
        }
    }

    @Override
    public int getMode() {
        // Returns 0 when no sender is set, otherwise the sender's getState value.
        int mode = 0;
        SenderMarker sender = this.sender;
        if (sender != null) {
            mode = ((ConnectionEvents)sender).getState();
        }
        return mode;
    }

    public void setSender(SenderMarker sender) {
        this.sender = sender;
    }

    public void startStreaming(int width , int height) {
        // Synchronized with stopStreaming so that a start and a stop cannot interleave. The sender
        // starts sending before the encoder is configured, and this object is attached as listener
        // before start.
        synchronized (this) {
            if (sender == null) {
                return;
            }
            ((ConnectionEvents)sender).startSending();

            H264Encoder encoder = H264Encoder.getInstance();
            encoder.setSize(width,height);
            encoder.setBitRate(MediaCodecConfig.KEY_BIT_RATE);
            encoder.setFrameRate(MediaCodecConfig.VIDEO_FPS);
            encoder.setIFrameInterval(MediaCodecConfig.KEY_I_FRAME_INTERVAL);
            encoder.setFrameListener(this);
            encoder.start();
            LogUtils.d("cwh-CameraStreamController", "start()");
        }
    }

    public void startAudio() {
        // Audio is captured only on API level 29 and above; below that, Constant.audio is set to 0
        // and no encoder is created.
        if (android.os.Build.VERSION.SDK_INT>=29)
        {
            Constant.audio = 1;
            audioEncoder = new AudioEncoder(this);
            audioEncoder.start();
        }
        else
        {
            Constant.audio = 0;
        }
    }

    public void stopStreaming() {
        synchronized (this) {
            if (sender != null) {
                ((ConnectionEvents) sender).stopSending();
                sender = null;
            }
            // The listener is detached first. The encoder is stopped and released only while it
            // reports running, so a second call skips that step.
            H264Encoder.getInstance().setFrameListener(null);
            if(H264Encoder.getInstance().isRunning())
            {
                H264Encoder.getInstance().stop();
                H264Encoder.getInstance().release();
            }

            if(audioEncoder != null){
                audioEncoder.stop();
                audioEncoder = null;
            }
            LogUtils.d("cwh-CameraStreamController", "mVideoController.stop()");
        }
    }

    /**
     * Stops only audio; the video encoder and the sender are left as they are.
     */
    public void stopAudio() {
        if(audioEncoder != null){
            audioEncoder.stop();
            audioEncoder = null;
        }
    }

    @Override
    public void onAudioEncode(ByteBuffer bb, MediaCodec.BufferInfo bufferInfo) {
        // Narrows the buffer to the encoded bytes described by bufferInfo; for example, offset 0
        // and size 512 copy bytes 0 to 511. This moves the buffer's position and limit.
        bb.position(bufferInfo.offset);
        bb.limit(bufferInfo.offset + bufferInfo.size);
        byte[] rawData = new byte[bufferInfo.size];
        bb.get(rawData, 0, rawData.length);
        SenderMarker sender = this.sender;
        if (sender != null && !audioMuted) {
            ((ConnectionEvents)sender).sendPacket(rawData, 5);
        }
    }
}

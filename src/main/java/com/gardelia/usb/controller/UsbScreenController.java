/*
 * Captures the device screen through MediaProjection and encodes it as video, and also as audio on
 * Android 10 and later. startEncoder builds the pipeline in order: a VideoEncoder supplies its
 * input surface, an EglEncodeSurface renders into that surface, and a virtual display mirrors the
 * screen into the EGL surface; then rendering and audio recording begin. reset stops each part and
 * nulls its field, so stopEncoder followed by startEncoder rebuilds everything from the permission
 * result saved by the constructor. Pause and resume only mute or unmute the encoders and leave the
 * pipeline running.
 */
package com.gardelia.usb.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.view.Surface;

import com.blankj.utilcode.util.LogUtils;
import com.gardelia.usb.SourceSendActivity;
import com.gardelia.usb.configuration.VideoConfiguration;
import com.gardelia.usb.encode.AudioEncoder;
import com.gardelia.usb.encode.VideoEncoder;
import com.gardelia.usb.mediacodec.VideoMediaCodec;
import com.gardelia.usb.video.OnAudioEncodeListener;
import com.gardelia.usb.video.OnVideoEncodeListener;
import com.talrarex.client.encode.surface.EglEncodeSurface;

import generated.text.builder.util.TextBuilder;

public class UsbScreenController implements IUsbScreenController {
    public static String TAG = "UsbScreenController";
    private EglEncodeSurface eglRender;
    private AudioEncoder mAudioEncoder;
    private OnAudioEncodeListener mAudioListener;
    private VideoEncoder mEncoder;
    private OnVideoEncodeListener mListener;
    private MediaProjection mMediaProjection;
    private MediaProjectionManager mManager;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Passed to VideoEncoder at each startEncoder, so a new configuration takes effect at the next
     * start. The capture size comes from the static DEFAULT_WIDTH and DEFAULT_HEIGHT, not from
     * this object.
     */
    private VideoConfiguration mVideoConfiguration = VideoConfiguration.getDefaultVideoConfiguration();
    /**
     * Result code and data from the screen-capture permission request. They are kept so that every
     * startEncoder can call getMediaProjection again after reset has stopped the previous
     * projection.
     */
    private int resultCode;
    private Intent resultData;

    public UsbScreenController(MediaProjectionManager mediaProjectionManager, int resultCode, Intent resultData) {
        this.mManager = mediaProjectionManager;
        this.resultCode = resultCode;
        this.resultData = resultData;
    }

    @Override // com.gardelia.usb.controller.IUsbScreenController
    public void pauseEncoder() {
        VideoEncoder videoEncoder = this.mEncoder;
        if (videoEncoder != null) {
            videoEncoder.setMuted(true);
        }
        AudioEncoder audioEncoder = this.mAudioEncoder;
        if (audioEncoder != null) {
            audioEncoder.setMuted(true);
        }
    }

    /**
     * Hands the restart to the video listener. With UsbStreamController as the listener, this
     * queues its onRestart task, which resets this controller and starts it again.
     */
    public void reStartCodec() {
        OnVideoEncodeListener onVideoEncodeListener = this.mListener;
        if (onVideoEncodeListener != null) {
            onVideoEncodeListener.onRestart();
        }
    }

    @Override // com.gardelia.usb.controller.IUsbScreenController
    public void rebootMediaCodec() {
        VideoEncoder videoEncoder = this.mEncoder;
        if (videoEncoder != null) {
            videoEncoder.notifyRestart();
        }
    }

    @Override // com.gardelia.usb.controller.IUsbScreenController
    public synchronized void reset() {
        if (this.eglRender != null) {
            this.eglRender.stop();
            this.eglRender = null;
        }
        if (this.mEncoder != null) {
            this.mEncoder.setListener(null);
            this.mEncoder.stop();
            this.mEncoder = null;
        }
        if (this.mAudioEncoder != null) {
            this.mAudioEncoder.stop();
            this.mAudioEncoder = null;
        }
        if (this.mMediaProjection != null) {
            this.mMediaProjection.stop();
            this.mMediaProjection = null;
        }
        if (this.mVirtualDisplay != null) {
            this.mVirtualDisplay.release();
            this.mVirtualDisplay = null;
        }
    }

    @Override // com.gardelia.usb.controller.IUsbScreenController
    public void resumeEncoder() {
        VideoEncoder videoEncoder = this.mEncoder;
        if (videoEncoder != null) {
            videoEncoder.setMuted(false);
        }
        AudioEncoder audioEncoder = this.mAudioEncoder;
        if (audioEncoder != null) {
            audioEncoder.setMuted(false);
        }
    }

    @Override // com.gardelia.usb.controller.IUsbScreenController
    public void setAudioEncoderListener(OnAudioEncodeListener onAudioEncodeListener) {
        this.mAudioListener = onAudioEncodeListener;
    }

    @Override // com.gardelia.usb.controller.IUsbScreenController
    public boolean setVideoBps(int bps) {
        if (this.mEncoder != null) {
            TextBuilder.logWithValue("Bps change, current bps: ", bps, TAG);
            // Applied only to a running encoder.
            this.mEncoder.setBitrate(bps);
            return true;
        }
        // False means no encoder exists, and the bitrate is not stored for a later start.
        return false;
    }

    @Override // com.gardelia.usb.controller.IUsbScreenController
    public void setVideoConfiguration(VideoConfiguration videoConfiguration) {
        this.mVideoConfiguration = videoConfiguration;
    }

    @Override // com.gardelia.usb.controller.IUsbScreenController
    public void setVideoEncoderListener(OnVideoEncodeListener onVideoEncodeListener) {
        this.mListener = onVideoEncodeListener;
    }

    @Override // com.gardelia.usb.controller.IUsbScreenController
    public void setVideoFps(int fps) {
        // The rate goes to the EGL renderer, and then the encoder is asked to restart. With no
        // pipeline running, neither happens and the value is not kept.
        EglEncodeSurface eglEncodeSurface = this.eglRender;
        if (eglEncodeSurface != null) {
            eglEncodeSurface.setFrameRate(fps);
        }
        VideoEncoder videoEncoder = this.mEncoder;
        if (videoEncoder != null) {
            videoEncoder.notifyRestart();
        }
    }

    @Override // com.gardelia.usb.controller.IUsbScreenController
    public void startEncoder(int densityDpi) {
        // The encoder comes first because its input surface becomes the renderer's output. The
        // listener is attached after encoding starts.
        this.mEncoder = new VideoEncoder(this.mVideoConfiguration);
        Surface inputSurface = this.mEncoder.getInputSurface();
        this.mEncoder.startEncoding();
        this.mEncoder.setListener(this.mListener);
        // A fresh projection is obtained on every start; reset stops the previous one.
        this.mMediaProjection = this.mManager.getMediaProjection(this.resultCode, this.resultData);
        // The static defaults are set by UsbStreamController from the sink's reply before it
        // starts encoding, and each one passes through VideoMediaCodec.getVideoSize.
        int width = VideoMediaCodec.getVideoSize(VideoConfiguration.DEFAULT_WIDTH);
        int height = VideoMediaCodec.getVideoSize(VideoConfiguration.DEFAULT_HEIGHT);
        LogUtils.w("startEncoder", width, height);
        SourceSendActivity.logger.log("startEncoder width = " + width);
        SourceSendActivity.logger.log("startEncoder height = " + height);
        this.eglRender = new EglEncodeSurface(inputSurface, width, height, 60);
        this.eglRender.setCutScreenListener(new EglEncodeSurface.OnCutScreenListener() {
            @Override // com.talrarex.client.encode.surface.EglEncodeSurface.OnCutScreenListener
            public void onCutScreen(Bitmap bitmap) {
            }
        });
        // The virtual display draws into the EGL surface, not straight into the encoder.
        this.mVirtualDisplay = this.mMediaProjection.createVirtualDisplay("ScreenRecoder123", width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, this.eglRender.getSurface(), null, null);
        // Rendering begins only once the virtual display targets the EGL surface.
        this.eglRender.startRender();
        // Capturing audio from a MediaProjection needs Android 10 (Q). On older versions
        // mAudioEncoder stays null and only video is produced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The audio listener is taken here at construction, so it must be set before
            // startEncoder.
            this.mAudioEncoder = new AudioEncoder(this.mMediaProjection, this.mAudioListener);
            this.mAudioEncoder.startRecording();
        }
    }

    @Override // com.gardelia.usb.controller.IUsbScreenController
    public void stopEncoder() {
        // Stopping is a full teardown, so resumeEncoder cannot follow it and a new startEncoder is
        // required.
        reset();
    }
}

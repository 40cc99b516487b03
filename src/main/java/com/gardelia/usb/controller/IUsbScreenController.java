/*
 * Screen-capture encoding operations that UsbStreamController drives: start and stop, pause and
 * resume, encoder restart, live bitrate and frame-rate changes, and the listeners for encoded
 * video and audio.
 */
package com.gardelia.usb.controller;

import com.gardelia.usb.configuration.VideoConfiguration;
import com.gardelia.usb.video.OnAudioEncodeListener;
import com.gardelia.usb.video.OnVideoEncodeListener;

public interface IUsbScreenController {
    void pauseEncoder();

    void rebootMediaCodec();

    void reset();

    void resumeEncoder();

    void setAudioEncoderListener(OnAudioEncodeListener onAudioEncodeListener);

    /**
     * Returns whether the change was applied. The shown implementation returns false while no
     * encoder is running.
     */
    boolean setVideoBps(int bps);

    void setVideoConfiguration(VideoConfiguration videoConfiguration);

    void setVideoEncoderListener(OnVideoEncodeListener onVideoEncodeListener);

    void setVideoFps(int fps);

    void startEncoder(int densityDpi);

    void stopEncoder();
}

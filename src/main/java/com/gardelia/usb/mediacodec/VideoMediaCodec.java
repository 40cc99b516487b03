/*
 * Creates and configures a video encoder that takes its input from a surface, using the mime type
 * from the configuration and the default dimensions rounded up to multiples of 16. The caller
 * still has to create the input surface and start the codec. Returns null when creation or
 * configuration fails.
 */
package com.gardelia.usb.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.blankj.utilcode.util.LogUtils;
import com.gardelia.usb.configuration.VideoConfiguration;

public class VideoMediaCodec {

    public static MediaCodec getVideoMediaCodec(VideoConfiguration videoConfiguration) {
        MediaCodec videoEncoder = null;
        // Uses the class's default width and height constants, not any size held by the
        // configuration object.
        int width = VideoMediaCodec.getVideoSize(VideoConfiguration.DEFAULT_WIDTH);
        int height = VideoMediaCodec.getVideoSize(VideoConfiguration.DEFAULT_HEIGHT);
        MediaFormat format = MediaFormat.createVideoFormat(videoConfiguration.mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Three bits per pixel per second; for example, 1920 by 1088 gives 6,266,880 bps.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 3);
        LogUtils.w("startEncoder", width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
        // Requests a key frame every 5 seconds, that is about every 300 frames at the 60 fps set
        // above.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        format.setInteger(MediaFormat.KEY_COMPLEXITY, 1);
        try {
            videoEncoder = MediaCodec.createEncoderByType(videoConfiguration.mime);
            videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        } catch (Exception e) {
            e.printStackTrace();
            if (videoEncoder != null) {
                videoEncoder.stop();
                videoEncoder.release();
                videoEncoder = null;
            }
        }
        return videoEncoder;
    }

    public static int getVideoSize(int videoSize) {
        // Rounds up to a multiple of 16; for example, 1080 becomes ceil(67.5) times 16, which is
        // 1088, while 1920 stays 1920.
        return (int) Math.ceil(videoSize / 16.0) * 16;
    }
}

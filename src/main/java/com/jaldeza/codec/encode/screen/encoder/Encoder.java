/*
 * Wraps an Android MediaCodec video encoder that takes frames through an input surface and passes
 * encoded output to an EncodedFrameListener. prepareEncoder builds the format from config, creates
 * and configures the codec, takes its input surface and installs an EncoderCallback. Subclasses
 * then start and stop it through startCodec and stopCodec. Output arrives on the callback, which
 * stores the BufferInfo and calls drainOutput, while format changes call resetOutputFormat to
 * cache the parameter sets. drainOutput uses those cached sets to prefix key frames that lack
 * them, and the running flag decides whether output buffers are handled at all.
 */
package com.jaldeza.codec.encode.screen.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Range;
import android.view.Surface;

import media.screencast.sdk.config.EncoderConfig;
import media.screencast.sdk.encode.video.MediaEncoder;
import virtual.display.CodecLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class Encoder
{

    protected EncoderConfig config;
    protected MediaCodec codec;
    protected Surface surface;
    /**
     * Set only after codec.start succeeds and cleared by stopCodec and release; EncoderCallback
     * skips output buffers while it is false.
     */
    boolean running;
    /**
     * EncoderCallback overwrites this with the codec's BufferInfo just before each drainOutput
     * call, so drainOutput reads the current buffer's offset, size and flags.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    protected MediaEncoder.EncodedFrameListener outputListener;
    /**
     * Last codec-specific data seen in resetOutputFormat; stays null until an output format change
     * supplies csd-0 and csd-1.
     */
    private byte[] sps = null;
    private byte[] pps = null;

    public Encoder()
    {
        config = new EncoderConfig();
    }

    public abstract void startEncoding();
    public abstract void stopEncoding();
    public abstract void pauseEncoding();
    public abstract void resumeEncoding();
    public abstract Surface getSurface();

    /**
     * Copies the payload of one output buffer into a new array for the listener, and releases the
     * buffer back to the codec on each return path.
     */
    protected void drainOutput(int outputBufferIndex)
    {
        // Codec-config buffers are dropped by zeroing the size; the parameter sets reach the
        // listener through resetOutputFormat instead.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
        {
            bufferInfo.size = 0;
        }

        ByteBuffer encodedData = codec.getOutputBuffer(outputBufferIndex);

        if (bufferInfo.size != 0 && encodedData != null)
        {
            // Position and limit bound the copy to this buffer's payload.
            encodedData.position(bufferInfo.offset);
            encodedData.limit(bufferInfo.offset + bufferInfo.size);

            byte[] outData = new byte[bufferInfo.size];
            encodedData.get(outData, 0, outData.length);

            boolean isKeyFrame = false;

            // Only a buffer whose flags equal exactly the key-frame flag takes this path; a key
            // frame carrying any other flag as well is sent with isKeyFrame false.
            if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME)
            {
                // True when the data starts with the start code 00 00 00 01 and a NAL header whose
                // low five bits are 7, the H.264 sequence parameter set type; the length above 5
                // keeps the index reads in range.
                boolean hasSps = outData.length > 5
                        && outData[0] == 0 && outData[1] == 0 && outData[2] == 0 && outData[3] == 1
                        && (outData[4] & 0x1f) == 0x7;

                // Example: with a 10-byte sps, a 5-byte pps and a 1000-byte frame, tmp holds 1015
                // bytes with the frame at offset 15 and goes out as a key frame. Without cached
                // sets the frame is sent unprefixed below.
                if (!hasSps && sps != null && pps != null)
                {
                    // add sps/pps before I-frame
                    byte[] tmp = new byte[outData.length + sps.length + pps.length];
                    System.arraycopy(sps, 0, tmp, 0, sps.length);
                    System.arraycopy(pps, 0, tmp, sps.length, pps.length);
                    System.arraycopy(outData, 0, tmp, sps.length + pps.length, outData.length);

                    if (outputListener != null)
                    {
                        outputListener.onEncodedFrame(tmp, true);
                    }

                    // This path returns early, so it must release the buffer itself.
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                    return;
                }

                isKeyFrame = true;
            }

            if (outputListener != null)
            {
                outputListener.onEncodedFrame(outData, isKeyFrame);
            }
        }

        codec.releaseOutputBuffer(outputBufferIndex, false);
    }

    public EncoderConfig getConfig()
    {
        return config;
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * Must run before getSurface or startEncoding, since it creates the codec and input surface
     * they use; a running encoder is stopped and released first, so calling it again rebuilds with
     * the current config.
     */
    public void prepareEncoder() throws IOException
    {
        if (running)
        {
            stopEncoding();
            release();
        }

        MediaFormat format = MediaFormat.createVideoFormat(config.getMimeType(), config.getWidth(), config.getHeight());
        // The surface color format means frames come in through the input surface, not through
        // input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.getBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.getFrameRate());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.getIFrameInterval());

        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        format.setInteger(MediaFormat.KEY_COMPLEXITY, 1);

        // Profile and level are set only as a pair, when both are positive; otherwise neither key
        // is set.
        if (config.getProfile() > 0 && config.getLevel() > 0)
        {
            CodecLog.debug("Encoder", "prepareEncoder: set config level = " + config.getLevel()
                    + ", profile = " + config.getProfile());
            format.setInteger(MediaFormat.KEY_PROFILE, config.getProfile());
            format.setInteger(MediaFormat.KEY_LEVEL, config.getLevel());
        }

        codec = MediaCodec.createEncoderByType(config.getMimeType());
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // The supported width and height ranges are read only for the log line below.
        MediaCodecInfo.CodecCapabilities caps = codec.getCodecInfo().getCapabilitiesForType(config.getMimeType());
        Range<Integer> widths = caps.getVideoCapabilities().getSupportedWidths();
        String width = widths.getLower() + " - " + widths.getUpper();
        Range<Integer> heights = caps.getVideoCapabilities().getSupportedHeights();
        String height = heights.getLower() + " - " + heights.getUpper();

        CodecLog.debug("Encoder", "prepareEncoder: MediaCodec name = " + codec.getName()
                + ", width = " + width + ", height = " + height);

        // The input surface is taken after configure and before start, the window in which
        // MediaCodec allows it.
        surface = codec.createInputSurface();
        codec.setCallback(new EncoderCallback(this));
    }

    /**
     * Clears running first so the callback stops draining, then frees the codec and its surface
     * and nulls both so prepareEncoder can build fresh ones; failures are logged, not thrown.
     */
    public void release()
    {
        running = false;
        if (codec != null)
        {
            try
            {
                CodecLog.debug("Encoder", "release: encoder release =======");

                codec.release();

                surface.release();

                codec = null;
                surface = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                CodecLog.error("Encoder", "release: MediaCodec release Exception: e = " + e);
            }
        }
    }

    /**
     * Runs on each output format change; a missing csd-0 or csd-1 keeps the earlier value, and the
     * listener gets whatever pair is cached, which may include null.
     */
    protected void resetOutputFormat()
    {
        try
        {
            MediaFormat newFormat = codec.getOutputFormat();
            ByteBuffer spsBuff = newFormat.getByteBuffer("csd-0");
            if (null != spsBuff)
            {
                sps = spsBuff.array();
            }

            ByteBuffer ppsBuff = newFormat.getByteBuffer("csd-1");
            if (null != ppsBuff)
            {
                pps = ppsBuff.array();
            }

            if (outputListener != null)
            {
                outputListener.onCodecConfig(sps, pps);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            CodecLog.error("Encoder", "resetOutputFormat: getSpsPps error " + e);
        }
    }

    public void setOutputListener(MediaEncoder.EncodedFrameListener listener)
    {
        this.outputListener = listener;
    }

    protected void startCodec()
    {
        try
        {
            // running is set only after start returns, so a failed start leaves the encoder marked
            // stopped.
            codec.start();
            running = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            CodecLog.error("Encoder", "startCodec: MediaCodec start Exception: e = " + e);
        }
    }

    protected void stopCodec()
    {
        // Does nothing unless running; clearing the flag before codec.stop makes late output
        // callbacks skip their buffers.
        if (running)
        {
            running = false;
            if (codec != null)
            {
                try
                {
                    CodecLog.debug("Encoder", "stop: encoder stop =======");
                    codec.stop();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    CodecLog.error("Encoder", "stop: MediaCodec stop Exception: e = " + e);
                }
            }
        }
    }

    /**
     * mode is not used here. A bitrate is applied live only with a codec present, above zero and
     * changed. config is updated too, so the next prepareEncoder keeps it.
     */
    public void setBitrate(int mode, int bitrate)
    {
        if (codec != null && bitrate > 0 && bitrate != config.getBitrate())
        {
            config.setBitrate(bitrate);

            Bundle bundle = new Bundle();
            bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            codec.setParameters(bundle);
        }
    }

    /**
     * SurfaceEncoder passes its Type on to SurfaceEncoderCore.
     */
    public enum Type
    {
        VFR, MFR, CFR
    }

}

/*
 * Puts a SurfaceEncoderCore in front of the codec's input surface and drives both together,
 * passing pause, resume and the bitrate mode on to the core. The core is built lazily by
 * getSurface, so getSurface must be called after prepareEncoder and before startEncoding, or
 * starting does nothing.
 */
package com.jaldeza.codec.encode.screen.encoder;

import android.view.Surface;

import media.screencast.sdk.encode.video.surface.SurfaceEncoderCore;

public class SurfaceEncoder extends Encoder
{

    private SurfaceEncoderCore core;
    private Type type = Type.MFR;

    public SurfaceEncoder(Type type)
    {
        this.type = type;
    }

    @Override
    public Surface getSurface()
    {
        if (core == null)
        {
            core = new SurfaceEncoderCore(surface, config.getWidth(), config.getHeight(),
                    config.getFrameRate(), type);
            // The listener is copied in at creation; a later setOutputListener does not reach this
            // core.
            core.setOutputListener(outputListener);
        }

        return core.getSurface();
    }

    @Override
    public void startEncoding()
    {
        if (core != null)
        {
            startCodec();
            core.start();
        }
    }

    @Override
    public void pauseEncoding()
    {
        if (core != null)
        {
            core.pause();
        }
    }

    @Override
    public void resumeEncoding()
    {
        if (core != null)
        {
            core.resume();
        }
    }

    @Override
    public void setBitrate(int mode, int bitrate)
    {
        super.setBitrate(mode, bitrate);

        if (core != null)
        {
            core.setMode(mode);
        }
    }

    @Override
    public void stopEncoding()
    {
        // The core stops before the codec and is dropped, so the next getSurface builds a new one.
        if (core != null)
        {
            core.stop();
            core = null;
        }

        stopCodec();
    }
}

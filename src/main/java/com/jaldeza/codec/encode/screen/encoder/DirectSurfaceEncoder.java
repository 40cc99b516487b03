/*
 * Hands out the codec's own input surface, so frames drawn on it go straight into the encoder.
 */
package com.jaldeza.codec.encode.screen.encoder;

import android.view.Surface;

public class DirectSurfaceEncoder extends Encoder
{

    @Override
    public Surface getSurface()
    {
        return surface;
    }

    @Override
    public void startEncoding()
    {
        startCodec();
    }

    /**
     * Pause and resume have no effect here; the codec runs from startEncoding until stopEncoding.
     */
    @Override
    public void pauseEncoding()
    {
    }

    @Override
    public void resumeEncoding()
    {
    }

    @Override
    public void stopEncoding()
    {
        stopCodec();
    }

}

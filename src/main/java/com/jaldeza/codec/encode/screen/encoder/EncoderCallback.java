/*
 * Routes MediaCodec's asynchronous callbacks to an Encoder: while it is running, output buffers go
 * to drainOutput with their BufferInfo, and format changes refresh the cached parameter sets.
 */
package com.jaldeza.codec.encode.screen.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import virtual.display.CodecLog;

class EncoderCallback extends MediaCodec.Callback
{

    final Encoder encoder;

    EncoderCallback(Encoder encoder)
    {
        this.encoder = encoder;
    }

    /**
     * Left empty because frames enter through the input surface, not input buffers.
     */
    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index)
    {
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info)
    {
        if (index >= 0 && encoder.running)
        {
            // drainOutput reads bufferInfo, so it has to be stored before the call.
            encoder.bufferInfo = info;

            try
            {
                encoder.drainOutput(index);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                CodecLog.error("Encoder", "onOutputBufferAvailable: Exception: e = " + e);
            }
        }
        else
        {
            CodecLog.debug("Encoder", "onOutputBufferAvailable: encoder is not running");
        }
    }

    /**
     * Codec errors are only logged; running stays set and nothing is released.
     */
    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e)
    {
        e.printStackTrace();
        CodecLog.error("Encoder", "onError: encoder Exception: e = " + e);
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format)
    {
        encoder.resetOutputFormat();
    }

}

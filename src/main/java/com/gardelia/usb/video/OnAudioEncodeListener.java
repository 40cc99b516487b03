/*
 * Callback that receives each encoded audio buffer with its codec metadata.
 */
package com.gardelia.usb.video;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface OnAudioEncodeListener {
    void onAudioEncode(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
}

/*
 * Callback that receives each AAC output buffer with its metadata from AudioEncoder.
 */
package com.talrarex.client.stream;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface OnAudioEncodeListener {
    void onAudioEncode(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);
}

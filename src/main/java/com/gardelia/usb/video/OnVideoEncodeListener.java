/*
 * Callback that receives each encoded video buffer with its metadata, plus a restart signal.
 */
package com.gardelia.usb.video;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface OnVideoEncodeListener {
    void onVideoEncode(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);

    void onRestart();
}

package com.talrarex.client.entity;

/**
 * One payload queued for the media link. frameType is the packet type on the wire: 2 key frame,
 * 3 other frame, 5 audio, 1 SPS/PPS.
 */
public class Frame {
    public int frameType;
    public byte[] data;

    public Frame(byte[] data, int frameType) {
        this.data = data;
        this.frameType = frameType;
    }
}

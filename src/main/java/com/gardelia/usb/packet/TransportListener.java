package com.gardelia.usb.packet;

/**
 * Receives StreamPacker's output: each packet (at most one accessory message of content) with the
 * MediaCodec buffer flags of the frame it came from, and the SPS/PPS of a codec-config buffer.
 */
public interface TransportListener {
    void onPacket(byte[] data, int type);

    void onSpsPps(byte[] sps, byte[] pps);
}

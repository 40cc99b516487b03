package media.screencast.sdk.encode.video;

/**
 * A video encoder whose output goes to an EncodedFrameListener.
 */
public interface MediaEncoder {
    interface EncodedFrameListener {
        /** One encoded H.264 access unit (Annex-B); key frames carry SPS/PPS in front. */
        void onEncodedFrame(byte[] data, boolean keyFrame);

        /** SPS and PPS (csd-0, csd-1) of a new output format. */
        void onCodecConfig(byte[] sps, byte[] pps);

        int getMode();
    }
}

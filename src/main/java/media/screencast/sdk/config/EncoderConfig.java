/*
 * Plain holder: callers fill size, bitrate, frame rate and key-frame interval through the setters,
 * and the encoder reads them back through the getters. The MIME type starts as "video/avc" and
 * every number starts at 0 until set.
 */
package media.screencast.sdk.config;

/**
 * Video encoder settings read by Encoder.prepareEncoder. Profile and level 0 mean unset.
 */
public class EncoderConfig {
    private String mimeType = "video/avc";
    private int width;
    private int height;
    private int bitrate;
    private int frameRate;
    private int iFrameInterval;
    private int profile;
    private int level;

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getIFrameInterval() {
        return iFrameInterval;
    }

    public int getProfile() {
        return profile;
    }

    public int getLevel() {
        return level;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Width and height can only be set together, so they always come from the same call.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }
}

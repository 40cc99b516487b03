/*
 * The setters only store settings, which start applies. There prepare builds a new SurfaceEncoder
 * from them, and the virtual display is created or, if it already exists, resized and pointed at
 * the new encoder's surface. stop ends encoding and frees the display, release frees the encoder
 * but keeps the reference, and reset drops the reference. While casting, reconfigure swaps in a
 * new encoder and updateEncoderParams adjusts the running one.
 */
package media.screencast.sdk.encode.video;

import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.jaldeza.codec.encode.screen.encoder.Encoder;
import com.jaldeza.codec.encode.screen.encoder.SurfaceEncoder;

import virtual.display.CodecLog;

/**
 * The screen encoder: the projection's virtual display draws into an Encoder's input surface and
 * the encoded frames go to the EncodedFrameListener. One instance, because a projection may
 * create only one virtual display.
 */
public class MediaCodecEncoder implements MediaEncoder {
    private static final String TAG = "MediaCodecEncoder";
    private static final MediaCodecEncoder INSTANCE = new MediaCodecEncoder();

    private Encoder.Type encoderType;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private Encoder encoder;
    private EncodedFrameListener listener;
    private int width;
    private int height;
    private int bitRate;
    private int frameRate;
    private int iFrameInterval;

    public static MediaEncoder getInstance() {
        return INSTANCE;
    }

    public void setEncoderType(Encoder.Type type) {
        this.encoderType = type;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        // A display belongs to the projection that created it, so switching projections releases
        // it and the next start creates one on the new projection.
        if (this.mediaProjection != mediaProjection && virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        this.mediaProjection = mediaProjection;
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    public void setEncodedFrameListener(EncodedFrameListener listener) {
        this.listener = listener;
        // A running encoder gets the new listener at once; prepare also hands the listener to each
        // new encoder.
        if (encoder != null) {
            encoder.setOutputListener(listener);
        }
    }

    public synchronized void start() {
        try {
            Surface surface = prepare();
            // The system density makes the mirrored display render at the device's dpi.
            int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
            // Reusing the display keeps to the one-display limit; it only gets the new size and
            // the new encoder's surface.
            if (virtualDisplay == null) {
                virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCast", width, height, dpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
            } else {
                virtualDisplay.resize(width, height, dpi);
                virtualDisplay.setSurface(surface);
            }
            encoder.startEncoding();
            CodecLog.info(TAG, "start " + width + "x" + height + " " + bitRate + " bps " + frameRate + " fps");
        } catch (Exception e) {
            // Failures are only logged, never thrown to the caller.
            CodecLog.error(TAG, "start failed: " + e);
        }
    }

    private Surface prepare() throws java.io.IOException {
        encoder = new SurfaceEncoder(encoderType);
        // The config must be filled before prepareEncoder reads it, and the input surface exists
        // only after that call.
        encoder.getConfig().setSize(width, height);
        encoder.getConfig().setBitrate(bitRate);
        encoder.getConfig().setFrameRate(frameRate);
        encoder.getConfig().setIFrameInterval(iFrameInterval);
        encoder.setOutputListener(listener);
        encoder.prepareEncoder();
        return encoder.getSurface();
    }

    public synchronized boolean isRunning() {
        return encoder != null && encoder.isRunning();
    }

    public synchronized void pause() {
        if (encoder != null) {
            encoder.pauseEncoding();
        }
    }

    public synchronized void resume() {
        if (encoder != null) {
            encoder.resumeEncoding();
        }
    }

    public synchronized void stop() {
        if (encoder != null) {
            // The encoder object is kept, so isRunning, pause and resume still reach it after
            // stop.
            encoder.stopEncoding();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    public synchronized void release() {
        if (encoder != null) {
            encoder.release();
        }
    }

    /** Clears the encoder so the next start builds a fresh one. */
    public synchronized void reset() {
        release();
        // release keeps the reference; nulling it makes isRunning false and pause and resume
        // no-ops until the next start.
        encoder = null;
    }

    /** Rotation on API 33+: a new encoder at the new size, drawn by the same virtual display. */
    public synchronized void reconfigure(int width, int height, int frameRate, int bitRate) {
        setResolution(width, height);
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        // The virtual display is kept, so start only resizes it and points it at the new encoder's
        // surface; the key-frame interval keeps its last value.
        if (encoder != null) {
            encoder.stopEncoding();
            encoder.release();
        }
        start();
    }

    /** Applied live to the running codec; the next start keeps them too. */
    public synchronized void updateEncoderParams(int frameRate, int bitRate) {
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        if (encoder != null) {
            encoder.getConfig().setFrameRate(frameRate);
            // The listener's mode is passed with the bitrate; without a listener, mode 0 is used.
            encoder.setBitrate(listener == null ? 0 : listener.getMode(), bitRate);
        }
    }
}

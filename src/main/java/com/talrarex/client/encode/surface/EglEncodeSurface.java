package com.talrarex.client.encode.surface;

import android.graphics.Bitmap;
import android.view.Surface;

import com.jaldeza.codec.encode.screen.encoder.Encoder;

import media.screencast.sdk.encode.video.surface.SurfaceEncoderCore;

/**
 * The USB cast's EGL relay, the same one the screen cast uses: the virtual display draws into
 * getSurface() and each picture is copied into the encoder's input surface at a constant rate.
 */
public class EglEncodeSurface extends SurfaceEncoderCore {
    public EglEncodeSurface(Surface encoderInput, int width, int height, int fps) {
        super(encoderInput, width, height, fps, Encoder.Type.CFR);
    }

    public void startRender() {
        start();
    }

    public void setCutScreenListener(OnCutScreenListener listener) {
    }

    public interface OnCutScreenListener {
        void onCutScreen(Bitmap bitmap);
    }
}

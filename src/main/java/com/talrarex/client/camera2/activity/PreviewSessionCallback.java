/*
 * Finishes session setup for CameraPreview. Once the session is configured, it is stored in the
 * preview, continuous-picture autofocus is added to the builder, previewRequest is built from it,
 * and the repeating preview starts.
 */
package com.talrarex.client.camera2.activity;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import virtual.display.CodecLog;

class PreviewSessionCallback extends CameraCaptureSession.StateCallback {
    final CameraPreview preview;

    PreviewSessionCallback(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        this.preview.captureSession = session;
        this.preview.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        this.preview.previewRequest = this.preview.previewRequestBuilder.build();
        this.preview.startPreview();
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        // Only logs; captureSession stays null, so startPreview returns early and no preview runs.
        CodecLog.error("RtcCamera2", "ConfigureFailed. session: mCaptureSession");
    }
}

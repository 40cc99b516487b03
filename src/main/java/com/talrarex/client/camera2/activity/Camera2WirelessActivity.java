/*
 * Ties camera, encoder and connection together. onCreate opens the media link, and the surface
 * callbacks open and free the camera. onConnected starts video and then audio, and orientation or
 * camera changes restart the video encoder at the new frame size. Every way out (close button,
 * link failure, disconnect, receiver stop, certain RTSP codes, clear-all) ends in finish, and
 * onDestroy stops streaming before releasing the camera and closing the link.
 */
package com.talrarex.client.camera2.activity;

import android.os.Bundle;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.R;
import com.talrarex.client.base.BaseActivity;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.sender.ConnectionEvents;
import com.talrarex.client.sender.listener.OnSenderListener;
import com.talrarex.client.view.toast.ToastCustom;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * The wireless camera, started by RtspService once the receiver has taken CAMERA_ANNOUNCE/SETUP/PLAY
 * (message 41). It previews the camera on a SurfaceView and, once the media link to PORT_TCP is up,
 * streams the rotated frames as H.264 plus the microphone as AAC. Capture saves a still and hands it
 * to FileUploadActivity; close sends BYE.
 */
public class Camera2WirelessActivity extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback,
        OnSenderListener {
    private static final String TAG = "Camera2Wireless";
    CameraPreview cameraPreview;
    final CameraStreamer cameraStreamer = new CameraStreamer();
    ConnectionEvents connectionEvents;
    private OrientationEventListener orientationListener;
    private boolean flashOn;
    /**
     * True from startStream until any stop; resizeStream does nothing while it is false.
     */
    private boolean streaming;
    /**
     * The size handed to the encoder, kept so resizeStream can tell whether the rotated size
     * changed.
     */
    private int streamWidth;
    private int streamHeight;
    /**
     * -1 matches no quarter turn, so the first orientation event always reaches the preview.
     */
    private int deviceOrientation = -1;

    @Override
    protected int getFragmentContentId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the camera streams.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera2_wireless);
        SurfaceView surfaceView = findViewById(R.id.cameraSurface);
        surfaceView.getHolder().addCallback(this);
        cameraPreview = new CameraPreview(this, surfaceView.getHolder());
        findViewById(R.id.btnSwitchCamera).setOnClickListener(this);
        findViewById(R.id.btnFlash).setOnClickListener(this);
        findViewById(R.id.btnCapture).setOnClickListener(this);
        findViewById(R.id.btnCameraClose).setOnClickListener(this);

        // The preview rotation follows the device in quarter turns.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rounds to the nearest quarter turn: 50 gives 95 / 90 * 90 = 90, and 320 gives
                // 365 / 90 * 90 = 360, which % 360 turns into 0.
                int quarter = (orientation + 45) / 90 * 90 % 360;
                if (quarter != deviceOrientation) {
                    deviceOrientation = quarter;
                    cameraPreview.onOrientationChanged(quarter);
                    resizeStream();
                }
            }
        };
        orientationListener.enable();

        connectionEvents = new ConnectionEvents(Constant.serverip, Constant.PORT_TCP);
        connectionEvents.setListener(this);
        // Streaming waits for onConnected; until then the camera only previews.
        connectionEvents.connect();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnSwitchCamera) {
            // Cleared because switching camera is treated as turning the flash off, so the next
            // press asks for it on.
            flashOn = false;
            cameraPreview.switchCamera();
            resizeStream();
        } else if (id == R.id.btnFlash) {
            try {
                cameraPreview.setFlashLight(!flashOn);
                // The flag flips only after setFlashLight returns, so a call that throws leaves it
                // as it was.
                flashOn = !flashOn;
            } catch (Exception e) {
                LogUtils.e(TAG, "flash: " + e.getMessage());
                ToastCustom.showToast(this, getString(R.string.camera_flash_unsupported));
            }
        } else if (id == R.id.btnCapture) {
            cameraPreview.requestCapture();
        } else if (id == R.id.btnCameraClose) {
            sendBye();
            finish();
        }
    }

    /** Stops the stream and asks RtspService to send BYE. */
    public void sendBye() {
        streaming = false;
        cameraStreamer.stopStreaming();
        // Posted on the default bus with tag "bye" and an empty payload.
        EventBus.getDefault().post("", "bye");
    }

    /** The encoder takes the frames as rotated: a quarter turn swaps width and height. */
    private void startStream() {
        Size size = cameraPreview.getPreviewSize();
        int rotation = cameraPreview.getRotation();
        boolean quarterTurn = rotation == 90 || rotation == 270;
        streamWidth = quarterTurn ? size.getHeight() : size.getWidth();
        // Example: a 1920x1080 preview at rotation 90 gives a 1080x1920 stream; at 0 or 180 it
        // stays 1920x1080.
        streamHeight = quarterTurn ? size.getWidth() : size.getHeight();
        cameraStreamer.setSender(connectionEvents);
        cameraStreamer.startStreaming(streamWidth, streamHeight);
        streaming = true;
    }

    /** A new camera or a new quarter turn may change the frame size: the encoder restarts with it. */
    private void resizeStream() {
        if (!streaming) {
            return;
        }
        Size size = cameraPreview.getPreviewSize();
        int rotation = cameraPreview.getRotation();
        int width = rotation == 90 || rotation == 270 ? size.getHeight() : size.getWidth();
        // Only width is compared. Turning a 1920x1080 preview from 0 to 90 changes it from 1920 to
        // 1080 and restarts; turning from 90 to 270 keeps it at 1080 and nothing restarts.
        if (width != streamWidth) {
            startStream();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera lives as long as the preview surface: it is opened when the surface appears
        // and freed when it goes.
        cameraPreview.openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraPreview.releaseCamera();
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onConnected() {
        LogUtils.d(TAG, "media link up");
        startStream();
        // Audio is started only here; resizeStream restarts just the video.
        cameraStreamer.startAudio();
    }

    @Override
    public void onNetGood() {
    }

    @Override
    public void onNetBad() {
    }

    @Override
    public void onPublishFail() {
        ToastCustom.showToast(this, getString(R.string.camera_link_failed));
        sendBye();
        finish();
    }

    @Override
    public void onDisConnected() {
        sendBye();
        finish();
    }

    /** The receiver ended the camera (RTCP status CONNECTED while casting the camera). */
    @Subscriber(tag = "stopWirelessCamera")
    public void stopWirelessCamera(String msg) {
        streaming = false;
        cameraStreamer.stopStreaming();
        finish();
    }

    @Subscriber(tag = "RtspErrorCode")
    public void handleRtspCode(int code) {
        LogUtils.d(TAG, "handleRtspCode " + code);
        // Only these codes close the camera; any other is only logged.
        if (code == 0 || code == 1 || code == 2 || code == 4 || code == 5 || code == 21) {
            finish();
        }
    }

    @Subscriber(tag = "clearAllActivity")
    public void clearAllActivity(String tag) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Runs on every exit, so streaming stops here even when no BYE was sent; the stream stops
        // before the camera is freed and the link closed.
        orientationListener.disable();
        streaming = false;
        cameraStreamer.stopStreaming();
        cameraPreview.releaseCamera();
        connectionEvents.close();
        super.onDestroy();
    }
}

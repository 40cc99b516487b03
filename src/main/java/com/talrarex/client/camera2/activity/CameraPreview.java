/*
 * Drives a Camera2 preview that feeds two surfaces, the on-screen SurfaceHolder and a YUV
 * ImageReader, and turns each reader frame into either an encoder input or a saved still.
 * openCamera starts the background thread and opens the device. The state callback then calls
 * initPreviewRequest, whose session callback stores the session, builds previewRequest and starts
 * the repeating request through startPreview. The frame listener rotates each frame by the
 * rotation field, then either passes it to the H264Encoder singleton or, once requestCapture has
 * set captureState to 1, stops the preview, converts the frame to a Bitmap and hands it to
 * saveBitmap. releaseCamera undoes openCamera, and switchCamera runs both in turn.
 */
package com.talrarex.client.camera2.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Range;
import android.util.Size;
import android.view.SurfaceHolder;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.activity.FileUploadActivity;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.entity.FileInfo;
import com.talrarex.client.image.YuvImageConverter;

import virtual.display.CodecLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class CameraPreview {

    /**
     * Runs from onOpened, after cameraDevice is set and while imageReader exists. The request
     * targets the same two surfaces handed to createCaptureSession, because a request may only
     * target surfaces of its own session. The session is stored only when
     * PreviewSessionCallback.onConfigured runs. Any exception here is only logged and leaves no
     * session, so startPreview later returns early.
     */
    static void initPreviewRequest(CameraPreview preview) {
        try {
            preview.previewRequestBuilder = preview.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            preview.previewRequestBuilder.addTarget(preview.surfaceHolder.getSurface());
            preview.previewRequestBuilder.addTarget(preview.imageReader.getSurface());
            // A fixed range of 20 to 20 asks auto-exposure to hold the frame rate at 20 frames per
            // second.
            Range<Integer> fpsRange = new Range<>(20, 20);
            preview.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
            preview.cameraDevice.createCaptureSession(Arrays.asList(preview.surfaceHolder.getSurface(), preview.imageReader.getSurface()), new PreviewSessionCallback(preview), preview.backgroundHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
            CodecLog.error("RtcCamera2", "initPreviewRequest: Exception = " + ex.getMessage());
        }
    }

    /**
     * Degrees the image listener rotates each frame by. Only 90, 180 and 270 rotate; any other
     * value passes frames through unrotated. switchCamera and onOrientationChanged change it.
     */
    private int rotation = 90; // 旋转角度
    private final Activity activity;
    private SurfaceHolder surfaceHolder;
    private final CameraManager cameraManager;
    /**
     * Read from FLASH_INFO_AVAILABLE in openCamera; setFlashLight throws while it is false.
     */
    private boolean flashSupported;
    private CameraDevice cameraDevice;
    /**
     * Package-visible so PreviewSessionCallback can fill them in. previewRequest is what
     * startPreview repeats, and it is rebuilt from the builder after each change.
     */
    CameraCaptureSession captureSession;
    CaptureRequest.Builder previewRequestBuilder;
    CaptureRequest previewRequest;
    // 这是后台线程和后台处理程序，用于运行不应该在主Activity线程上运行的方法
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraCharacteristics characteristics;
    /**
     * Receives a YUV_420_888 copy of every preview frame and holds at most two images, so each
     * acquired image has to be closed before the listener returns.
     */
    private ImageReader imageReader;
    private int captureState = 0;// 表示自定义的拍照状态 0:预览中; 1:请求拍照; 2:拍照完成
    // 记录当前是前置还是后置摄像头  = 0，后置  = 1，前置
    private int cameraId = 0;
    /**
     * Used until chooseSize can read the camera's characteristics, and returned by chooseSize when
     * it cannot read them.
     */
    private Size previewSize = new Size(1920, 1080);

    /**
     * Picks a size for camera 0 before the camera is opened and fixes the surface buffers to it,
     * so the on-screen surface matches the ImageReader size that openCamera chooses again.
     */
    public CameraPreview(Activity activity, SurfaceHolder surfaceHolder){
        this.activity = activity;
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        previewSize = chooseSize();
        this.surfaceHolder = surfaceHolder;
        surfaceHolder.setFixedSize(previewSize.getWidth(), previewSize.getHeight());
    }

    @SuppressLint("MissingPermission")
    public void openCamera() {
        CodecLog.info("RtcCamera2", "openCamera");
        try {
            // Must come first, because the openCamera call below delivers its state callbacks on
            // backgroundHandler.
            this.startBackgroundThread();
            characteristics = cameraManager.getCameraCharacteristics(Integer.toString(cameraId));
            flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // Chosen again because switchCamera may have changed cameraId since the constructor
            // ran.
            previewSize = chooseSize();
            imageReader = ImageReader.newInstance(previewSize.getWidth(),
                    previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            // With a null handler, frames arrive on the looper of the thread that calls
            // openCamera, not on backgroundThread.
            imageReader.setOnImageAvailableListener(onImageAvailableListener, null);

            CodecLog.debug("RtcCamera2", "hyh-preview size: " + previewSize.getWidth() + " * " + previewSize.getHeight());

            // Asynchronous: success continues in stateCallback.onOpened and failure in onError;
            // exceptions thrown here are only printed.
            cameraManager.openCamera(Integer.toString(cameraId), stateCallback, backgroundHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes in the reverse order of setup: session, device, reader, then the background thread.
     * Each field is set to null so that a second call does nothing and openCamera can build
     * everything fresh.
     */
    public void releaseCamera() {
        CodecLog.info("RtcCamera2", "releaseCamera");
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        CodecLog.info("RtcCamera2", "stopBackgroundThread");

        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                // From the camera callbacks this runs on backgroundThread itself, which cannot join itself.
                if (Thread.currentThread() != backgroundThread) {
                    backgroundThread.join();
                }
                // Cleared only when the join completes without interruption; otherwise both fields
                // stay set and startBackgroundThread keeps them instead of creating a new thread.
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only flags the request. The next frame that reaches the image listener within its per-second
     * limit becomes the still. Does nothing while no camera device is open.
     */
    public void requestCapture() {
        if (activity != null) {
            if (cameraDevice != null) {
                // 发送拍照请求
                captureState = 1;
            }
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 90 under DCIM, with a timestamp as the file name. It
     * then hands the file to FileUploadActivity and finishes the activity. activity must be a
     * Camera2WirelessActivity. If the file cannot be written, the preview is restarted instead.
     */
    public void saveBitmap(Bitmap bitmap) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = sdf.format(new Date()) + ".jpg";
        // Two captures within the same second produce the same name, and the second write replaces
        // the first file.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                + File.separator + fileName;
        File file = new File(path);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // compress returns false instead of throwing when it cannot encode, so the failure is
            // turned into an IOException to reach the same recovery path.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                throw new IOException("cannot write " + path);
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing is sent: the preview runs again, so the user can capture again or close.
            captureState = 0;
            startPreview();
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String filePath = file.getAbsolutePath();

        ((Camera2WirelessActivity) activity).sendBye();
        // FileInfo receives the bare file name, the byte length read back from disk after the
        // stream was closed, the full path and the type string.
        FileInfo fileInfo = new FileInfo(filePath.substring(filePath.lastIndexOf(File.separator) + 1), new File(filePath).length(), filePath, "jpg");
        Intent intent = new Intent(activity, FileUploadActivity.class);
        intent.putExtra("fileInfo", fileInfo);
        Constant.reverse = true;
        Constant.openSelf = true;
        LogUtils.d("RtcCamera2", "Constant.openSelf is " + Constant.openSelf + " path is " + file.getAbsolutePath());
        // Starting and finishing activities is posted to the UI thread because saveBitmap is
        // called from the image listener, which need not run there.
        activity.runOnUiThread(()->{
            activity.startActivity(intent);
            activity.finish();
        });
    }

    /**
     * Set flash light on or off.
     *
     * @param isOn true-opened,false-closed
     * @throws Exception information
     */
    public void setFlashLight(boolean isOn) throws Exception {
        if (!flashSupported) {
            throw new Exception("CameraManager flashLight not supported");
        }

        if (previewRequestBuilder == null) {
            throw new Exception("CameraManager is null");
        }

        // Flash mode only applies while auto-exposure is in plain ON mode, so AE is forced to ON
        // before the flash mode is set.
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        if (isOn) {
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else {
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
        // The new request replaces previewRequest and is re-issued as the repeating request.
        // Without a session, startPreview only logs, and the setting stays in the builder until
        // onConfigured rebuilds from it.
        previewRequest = previewRequestBuilder.build();
        startPreview();
    }
    // 设置预览大小
    private Size chooseSize() {
        // Refreshes characteristics for the current cameraId and sorts the SurfaceTexture output
        // sizes largest first. It keeps those between 1280x720 and 1920x1080 in both width and
        // height, and returns the kept size whose aspect ratio is closest to that of the largest
        // survivor.
        try{
            characteristics = cameraManager.getCameraCharacteristics(Integer.toString(cameraId));
        } catch (CameraAccessException ex){
            ex.printStackTrace();
        }
        // If the lookup failed, characteristics still holds the value from the last successful
        // read. Only when none was ever read does the current previewSize come back unchanged.
        if (characteristics == null) {
            return previewSize;
        }
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        ArrayList<Size> availSizes = new ArrayList(Arrays.asList(map.getOutputSizes(SurfaceTexture.class)));
        final Point MAX_PREVIEW_SIZE = new Point(1920, 1080);
        final Point MIN_PREVIEW_SIZE = new Point(1280, 720);
        // Fallback when no size falls in the range: the first size in the device's own order,
        // before sorting.
        Size result = availSizes.get(0);

        Size[] sizeArray = availSizes.toArray(new Size[0]);
        // Orders sizes by width descending, with ties broken by height descending.
        Arrays.sort(sizeArray, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (((Size) o1).getWidth() > ((Size) o2).getWidth() ||
                        ((Size) o1).getWidth() == ((Size) o2).getWidth() &&
                                ((Size) o1).getHeight() > ((Size) o2).getHeight()) {
                    return -1;
                }
                return 1;
            }
        });
        // 从大到小尺寸集合
        ArrayList<Size> adjustedSizes = new ArrayList(Arrays.asList(sizeArray));

        // Walks backwards so that remove(i) never shifts entries not yet visited. A size stays
        // only if 1280 <= width <= 1920 and 720 <= height <= 1080; for example, 1440x1080 stays,
        // while 2560x1440 and 960x720 are removed.
        for (int i = adjustedSizes.size() - 1; i >= 0; i--) {
            if ((adjustedSizes.get(i)).getWidth() > MAX_PREVIEW_SIZE.x ||
                    (adjustedSizes.get(i)).getHeight() > MAX_PREVIEW_SIZE.y) {
                adjustedSizes.remove(i);
            } else if ((adjustedSizes.get(i)).getWidth() >= MIN_PREVIEW_SIZE.x &&
                    (adjustedSizes.get(i)).getHeight() >= MIN_PREVIEW_SIZE.y) {
            } else {
                adjustedSizes.remove(i);
            }
        }
        if (adjustedSizes.size() == 0) {
            return result;
        }
        result = adjustedSizes.get(0);
        // ratio is the short side over the long side of the largest kept size; for example,
        // 1920x1080 gives 0.5625.
        float ratio = (float) result.getWidth() / result.getHeight();
        if (ratio > 1.0f) {
            ratio = 1.0f / ratio;
        }
        for (Size size : adjustedSizes) {
            float curRatio = (float) size.getHeight() / size.getWidth();
            // The strict comparison keeps the earlier, larger size on ties. With 1920x1080,
            // 1440x1080 (0.75) and 1280x720 (0.5625) kept, 1920x1080 has a difference of 0 and is
            // returned.
            if (Math.abs(curRatio - ratio) < Math.abs((float) result.getHeight() / result.getWidth() - ratio)) {
                result = size;
            }
        }
        return result;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getRotation() {
        return rotation;
    }

    // 相机设备状态监听
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            CodecLog.debug("RtcCamera2", "onOpened");
            // Stored before initPreviewRequest, which reads cameraDevice to build the request and
            // the session.
            cameraDevice = camera;
            initPreviewRequest(CameraPreview.this);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            CodecLog.debug("RtcCamera2", "onDisconnected");
            // Disconnect and error both release everything, including the background thread this
            // callback runs on, and no reopen is attempted.
            releaseCamera();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            CodecLog.error("RtcCamera2", "Camera Open failed, error: " + error);
            releaseCamera();
        }
    };

    // 开始进行预览和拍照
    public void startPreview() {
        // Re-issues previewRequest as the repeating request. It is called from onConfigured, from
        // setFlashLight, and from saveBitmap after a failed save, where it resumes the preview
        // that the capture path stopped.
        CodecLog.info("RtcCamera2", "startPreview");
        if (captureSession == null || previewRequestBuilder == null) {
            CodecLog.warn("RtcCamera2", "startPreview: mCaptureSession or mPreviewRequestBuilder is null");
            return;
        }
        try {
            // With a null capture callback, results are not observed; frames only reach the two
            // target surfaces.
            captureSession.setRepeatingRequest(previewRequest, null, backgroundHandler);
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only ids 0 and 1 are used, so the id toggles between them. The rotation is mirrored before
     * the current device is closed and the other one opened: 90 becomes 270, 270 becomes 90, and 0
     * and 180 stay the same.
     */
    public void switchCamera() {
        // 切换摄像头 0后置 1前置
        cameraId = (cameraId + 1) % 2;
        CodecLog.debug("RtcCamera2", "switchCamera: mCameraId: " + cameraId);
        rotation = (360 - this.rotation) % 360; // 旋转值取反
        // 切换摄像头时，关闭当前摄像头，释放资源，开启新摄像头
        releaseCamera();
        // openCamera restarts the background thread that releaseCamera has just stopped.
        openCamera();
    }

    /**
     * Runs for every reader frame: it throttles, rotates the frame into a new buffer, then either
     * captures a still or feeds the encoder, closing the image at the end.
     */
    protected final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            if(image == null) return;
            // 限制每秒处理的帧数
            long currentTime = System.currentTimeMillis();
            // Uses one-second windows. The frame that opens a window resets the count, so
            // frameCount reaches 33 before any frame is dropped, which allows at most 33 frames
            // per window. The first frame always opens a window because lastFpsTime starts at 0.
            if (currentTime - lastFpsTime >= 1000) {
                frameCount = 0;
                lastFpsTime = currentTime;
            } else {
                if (frameCount > 32) {
                    CodecLog.debug("hyh-onImageAvailable: ", "return ===== mCount = " + frameCount);
                    image.close();
                    return;
                }
            }
            frameCount++;
            // 获取YUV420的字节数组
            byte[] nv12 = YuvImageConverter.toYuv420(image);

            byte[] nv21;

            // Rotates clockwise: each source column, read bottom to top, becomes one output row,
            // so the result is height wide and width tall. For a 4x2 frame, the output starts with
            // pixels (0,1), (0,0), (1,1), (1,0) as (x,y).
            if (rotation == 90) {
                int ySize = image.getWidth() * image.getHeight();
                int uvSize = ySize / 2;
                nv21 = new byte[ySize + uvSize];
                int i = 0;
                for (int x = 0; x < image.getWidth(); x++) {
                    for (int y = image.getHeight() - 1; y >= 0; y--) {
                        nv21[i] = nv12[image.getWidth() * y + x];
                        i++;
                    }
                }
                int offset = image.getWidth() * image.getHeight();
                // UV 分量从数组末尾倒序写入
                i = nv21.length - 1;
                for (int x = image.getWidth() - 1; x > 0; x = x - 2) {
                    for (int y = 0; y < image.getHeight() / 2; y++) {
                        nv21[i--] = nv12[(image.getWidth() * y) + offset + x];
                        nv21[i--] = nv12[(image.getWidth() * y) + offset + (x - 1)];
                    }
                }
            } else if (rotation == 180) {
                int ySize = image.getWidth() * image.getHeight();
                int uvSize = ySize / 2;
                nv21 = new byte[ySize + uvSize];
                int i = 0;
                for (int y = image.getHeight() * image.getWidth() - 1; y >= 0; --y) {
                    nv21[i] = nv12[y];
                    i++;
                }

                int offset = image.getWidth() * image.getHeight();
                // Starts at nv21.length - 1, so it relies on the converter's array having the same
                // length of 1.5 bytes per pixel.
                for (int x = nv21.length - 1; x >= offset; x = x - 2) {
                    nv21[i++] = nv12[x - 1];
                    nv21[i++] = nv12[x];
                }
            } else if (rotation == 270) {
                int ySize = image.getWidth() * image.getHeight();
                int uvSize = ySize / 2;
                nv21 = new byte[ySize + uvSize];
                int i = 0;
                for (int x = image.getWidth() - 1; x >= 0; x--) {
                    for (int y = 0; y < image.getHeight(); y++) {
                        nv21[i] = nv12[y * image.getWidth() + x];
                        i++;
                    }
                }
                int offset = image.getWidth() * image.getHeight();
                for (int x = image.getWidth() - 1; x > 0; x = x - 2) {
                    for (int y = 0; y < image.getHeight() / 2; y++) {
                        nv21[i++] = nv12[(image.getWidth() * y) + offset + (x - 1)];
                        nv21[i++] = nv12[(image.getWidth() * y) + offset + x];
                    }
                }
            }else {
                // Any other rotation, including 0, shares the converter's array instead of copying
                // it.
                nv21 = nv12;
            }

            // The state goes from 1 to 2 once; only a still that cannot be saved sets it back to 0.
            // stopRepeating halts the preview, and in state 2 frames are neither captured nor encoded.
            if (captureState > 0) {
                if (captureState == 1) {
                    captureState = 2;

                    try {
                        captureSession.stopRepeating();
                    } catch (CameraAccessException ex) {
                        ex.printStackTrace();
                    }
                    // 保存图片到文件中
                    int width, height;
                    // The 90 and 270 branches produced a transposed frame, so width and height
                    // swap; for example, a 1920x1080 frame becomes a 1080x1920 bitmap.
                    if (rotation == 90 || rotation == 270) {
                        width = image.getHeight();
                        height = image.getWidth();
                    } else {
                        width = image.getWidth();
                        height = image.getHeight();
                    }

                    // RenderScript converts the rotated bytes to RGBA. The input is a flat byte
                    // allocation of the whole frame, and the width by height output allocation
                    // sets how many pixels are converted.
                    RenderScript rs = RenderScript.create(activity);
                    ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
                    Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);
                    Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

                    Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
                    Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

                    in.copyFrom(nv21);
                    yuvToRgbIntrinsic.setInput(in);
                    yuvToRgbIntrinsic.forEach(out);

                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    out.copyTo(bitmap);

                    // Runs on this listener's thread and either leaves the activity or restarts
                    // the preview; the image is closed only after it returns.
                    saveBitmap(bitmap);
                }
            } else {
                int frameSize = nv21.length;
                byte[] temp = new byte[frameSize];
                // For a 4:2:0 frame the luma plane is two thirds of the length. For example,
                // 1920x1080 gives 3,110,400 bytes, with chroma starting at 2,073,600. Luma is
                // copied as is, and each chroma byte pair is written swapped.
                int offset = frameSize *2 /3;
                System.arraycopy(nv21, 0, temp, 0, offset);
                // 交换 U V
                for (int i = offset; i < frameSize-1; i+=2) {
                    temp[i] = nv21[i+1];
                    temp[i+1] = nv21[i];
                }

                // 送入编码器
                H264Encoder.getInstance().putFrame(temp);
            }

            // Closing returns the buffer to the reader, which holds only two images; the throttled
            // branch closes early for the same reason.
            image.close();

        }
    };
    // 启动后台线程
    private void startBackgroundThread() {
        // Creates a thread only when none is kept, so repeated openCamera calls reuse it;
        // releaseCamera clears both fields so that a new one can be created.
        if (backgroundThread == null || backgroundHandler == null) {
            CodecLog.info("RtcCamera2", "startBackgroundThread");
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }
    /**
     * Start time of the current one-second throttle window and the number of frames passed in it;
     * only the image listener reads or writes them.
     */
    private long lastFpsTime;
    private int frameCount;
    /**
     * 相机需要旋转的角度
     *
     * @param deviceOrientation 手机当前方向
     */
    public void onOrientationChanged(int deviceOrientation) {
        // 摄像头传感器方向
        int sensorOrientation = -1;
        // 获取Camera设备信息
        try {
            // Read fresh for the current cameraId. If the lookup fails, sensorOrientation stays
            // -1; a back camera at device 90 then yields 89, a value the listener passes through
            // unrotated.
            if (cameraManager != null) {
                sensorOrientation = cameraManager.getCameraCharacteristics(String.valueOf(cameraId)).get(CameraCharacteristics.SENSOR_ORIENTATION);
            } else {
                CodecLog.error("RtcCamera2", "hyh-getSensorOrientation: mCameraManager is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            CodecLog.error("RtcCamera2", "hyh-getSensorOrientation: " + e);
        }
        CodecLog.debug("hyh-onOrientationChanged:", "degree = " + deviceOrientation + ", cameraOrientation = " + sensorOrientation);

        // 获取摄像头方向
        boolean isFrontCamera = cameraId == 1;
        // Front camera uses the absolute difference, e.g. sensor 270 and device 90 give 180. Back
        // camera uses the sum, e.g. sensor 90 and device 270 give 0. Only results of 90, 180 or
        // 270 make the listener rotate.
        if (isFrontCamera) {
            this.rotation = Math.abs((sensorOrientation - deviceOrientation) % 360);
        } else {
            this.rotation = (sensorOrientation + deviceOrientation) % 360;
        }
    }
}

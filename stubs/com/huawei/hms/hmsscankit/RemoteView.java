// Stand-in for the scan kit's camera view (com.huawei.hms.hmsscankit.RemoteView). The camera is a device: while the
// view is resumed, its "frame" is the image file named by the system property scan.image (re-read every 300 ms until
// it decodes), shown as the preview and decoded with ZXing for the formats given to the Builder (QR code, Data
// Matrix). The first hit goes to the result callback on the main thread; with continuous scan on, later frames do too.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsScanBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the scan kit's view, it opens no camera. onCreate, onStart and onStop do nothing here.
 * onResume starts the thread that polls the frame file, and onPause or onDestroy stops it.
 */
public class RemoteView extends FrameLayout {
    /** Names the image file that stands in for the camera's frames. */
    public static final String FRAME_PROPERTY = "scan.image";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ImageView preview;
    private final boolean continuouslyScan;
    private final int[] formats;
    private OnResultCallback callback;
    private volatile Thread scanner;

    private RemoteView(Builder builder) {
        super(builder.context);
        this.continuouslyScan = builder.continuouslyScan;
        this.formats = builder.formats;
        preview = new ImageView(builder.context);
        preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(preview, new LayoutParams(-1, -1));
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
        if (scanner != null) return;
        Thread thread = new Thread(this::scan, "scan-kit camera");
        thread.setDaemon(true);
        scanner = thread;
        thread.start();
    }

    public void onPause() {
        Thread thread = scanner;
        scanner = null;
        if (thread != null) thread.interrupt();
    }

    public void onStop() {
    }

    public void onDestroy() {
        onPause();
    }

    private void scan() {
        Thread self = Thread.currentThread();
        MultiFormatReader reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, barcodeFormats());
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        String lastValue = null;
        while (scanner == self) {
            String path = System.getProperty(FRAME_PROPERTY);
            Bitmap frame = path == null ? null : readFrame(path);
            if (frame != null) {
                main.post(() -> preview.setImageBitmap(frame));
                HmsScanBase hit = decode(reader, frame);
                if (hit != null && !hit.getOriginalValue().equals(lastValue)) {
                    lastValue = hit.getOriginalValue();
                    main.post(() -> {
                        if (scanner == self && callback != null) callback.onResult(new HmsScanBase[]{hit});
                    });
                    if (!continuouslyScan) return;
                }
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Bitmap readFrame(String path) {
        try {
            byte[] data = Files.readAllBytes(new File(path).toPath());
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    private List<BarcodeFormat> barcodeFormats() {
        List<BarcodeFormat> list = new ArrayList<>();
        for (int format : formats) {
            // Only QR code and Data Matrix are mapped. Any other scan type that the scan kit
            // supports is dropped here, so it is never decoded.
            if (format == HmsScanBase.QRCODE_SCAN_TYPE) list.add(BarcodeFormat.QR_CODE);
            if (format == HmsScanBase.DATAMATRIX_SCAN_TYPE) list.add(BarcodeFormat.DATA_MATRIX);
        }
        return list;
    }

    private static HmsScanBase decode(MultiFormatReader reader, Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            // Carries only the decoded text, where the scan kit's result also gives the code's
            // format and corner points.
            return new HmsScanBase(result.getText());
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    public static class Builder {
        private Activity context;
        private boolean continuouslyScan = true;
        private int[] formats = {HmsScanBase.QRCODE_SCAN_TYPE};

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        /** The scan area on screen; the stand-in's frame file already holds just that area. */
        public Builder setBoundingBox(Rect boundingBox) {
            return this;
        }

        public Builder setContinuouslyScan(boolean continuouslyScan) {
            this.continuouslyScan = continuouslyScan;
            return this;
        }

        public Builder setFormat(int format, int... moreFormats) {
            formats = new int[moreFormats.length + 1];
            formats[0] = format;
            System.arraycopy(moreFormats, 0, formats, 1, moreFormats.length);
            return this;
        }

        public RemoteView build() {
            return new RemoteView(this);
        }
    }
}

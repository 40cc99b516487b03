/*
 * Encodes a pairing URL as a 300 × 300 QR code with ZXing, saves it as a PNG, and points
 * RemoteView.FRAME_PROPERTY at the file. It then starts ScanCodeActivity and waits for it to
 * finish with the decoded text as its result. The after-hook clears the property so no later test
 * sees the frame.
 */
package com.talrarex.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.hms.hmsscankit.RemoteView;
import com.talrarex.client.activity.ScanCodeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanCodeActivityTest {

    @After
    public void clearFrame() {
        System.clearProperty(RemoteView.FRAME_PROPERTY);
    }

    @Test
    public void scannedPairingUrlComesBackAsScanResult() throws Exception {
        String pairing = "https://cast.example?networkType=1&pinCode=12345678&ssid=Lab&password=&ipGroup=127.0.0.1&deviceName=Room";
        BitMatrix matrix = new QRCodeWriter().encode(pairing, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                // A set matrix bit becomes a black module and an unset one white, giving a plain
                // black-on-white code.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File frame = File.createTempFile("qrcode", ".png");
        // The temporary PNG is removed when the JVM exits.
        frame.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(frame)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The scan view is pointed at the saved PNG through this system property.
        System.setProperty(RemoteView.FRAME_PROPERTY, frame.getPath());

        ScanCodeActivity activity = Robolectric.buildActivity(ScanCodeActivity.class).setup().get();
        // Polls up to 100 × 100 ms (about 10 s), idling the main looper each time so the scan
        // callback and finish() can run.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The full URL must come back unchanged under "SCAN_RESULT".
        assertEquals(pairing, shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}

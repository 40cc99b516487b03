/*
 * Resolves the accessory from the launching intent, or else the first one attached, then opens the
 * system screen-capture consent dialog. The answer arrives in onActivityResult, which passes the
 * accessory and the projection result code and data to UsbControlService. The activity finishes
 * whether consent was given or not. The shared static logger writes to Logcat and is also handed
 * to the service and to AccessoryConnection.
 */
package com.gardelia.usb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.gardelia.usb.accessory.AccessoryConnection;

/**
 * Entry of the USB accessory cast, started when the receiver is attached as a USB accessory (and
 * from the cast notification): asks for screen-capture consent, then hands the accessory and the
 * consent to UsbControlService.
 */
public class SourceSendActivity extends Activity {
    private static final String TAG = "SourceSendActivity";
    private static final int REQUEST_CAPTURE = 101;

    /**
     * Static, so UsbControlService can log through it without a reference to this activity.
     */
    public static AccessoryConnection.Logger logger = new AccessoryConnection.Logger() {
        @Override
        public void log(String message) {
            Log.d(TAG, message);
        }
    };

    private UsbAccessory accessory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accessory = getIntent().getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        if (accessory == null) {
            // Without the extra, for example when opened from the notification, the first
            // accessory the system reports is used.
            UsbAccessory[] accessories = ((UsbManager) getSystemService(Context.USB_SERVICE)).getAccessoryList();
            accessory = accessories != null && accessories.length > 0 ? accessories[0] : null;
        }
        if (accessory == null) {
            logger.log("No USB accessory attached");
            finish();
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // REQUEST_CAPTURE ties the result delivered to onActivityResult to this request.
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, UsbControlService.class);
            intent.putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
            intent.putExtra(UsbControlService.EXTRA_RESULT_CODE, resultCode);
            intent.putExtra(UsbControlService.EXTRA_RESULT_DATA, data);
            // From Android O a service started this way must call startForeground soon, which
            // UsbControlService does at the top of onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            logger.log("Screen capture refused");
        }
        // Runs for both outcomes, so a refusal closes this screen as well.
        finish();
    }
}

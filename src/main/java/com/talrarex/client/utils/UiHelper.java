/*
 * Collects small UI helpers: percentage formatting, a click debounce, file Uri creation,
 * status-bar styling on an Activity's window, and saving a bitmap as a JPEG to external storage.
 * The saved JPEG is also registered with the media store. The click debounce keeps its time in a
 * static field shared by every caller. Call setTranslucentStatusBar before setLightStatusBar,
 * because the first overwrites the decor view's visibility flags and the second only adds to them.
 */
package com.talrarex.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.talrarex.client.R;
import com.talrarex.client.view.toast.ToastCustom;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class UiHelper {
    private static long lastClickTime; // 上次点击的时间

    /**
     * Divides as doubles and scales to a percentage with two decimals. For example, (1, 3) gives
     * 33.33, (1, 1) gives 100.00, and (0, 5) gives .00 because the pattern has no required integer
     * digit. A zero total gives a non-finite ratio instead of an exception.
     */
    public static String formatPercent(int current, int total) {
        DecimalFormat df = new DecimalFormat("##.00");
        double c = (current * 1.00) / (total * 1.00);
        double t = c * 100;
        return df.format(t);
    }

    public static Uri getFileUri(Context context, File file) {
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.talrarex.client.fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * 判断是否连续快速点击
     */
    public static boolean isFastClick() {
        long curTime = System.currentTimeMillis();
        // The time is recorded only for accepted clicks. With clicks at 0, 300 and 600 ms, the one
        // at 300 is rejected and the one at 600 is accepted, measured from 0.
        if (curTime - lastClickTime < 500) {
            return true;
        }
        lastClickTime = curTime;
        return false;
    }

    public static File saveBitmapToGallery(final Activity context, Bitmap bmp) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "com.talrarex.client");

        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // Naming by the current millisecond keeps file names unique unless two saves happen within
        // the same millisecond.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);

        // A failed write is only printed, so the method goes on to the media-store insert
        // regardless.
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Copies the file into the system image collection. It throws FileNotFoundException
            // when the file cannot be opened, which leads to the failure branch that returns null.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
            // Toasts are posted to the UI thread so that this method can run on a background
            // thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCustom.showToast(context, context.getString(R.string.app_success_save_image));
                }
            });
            // Also asks the media scanner to index the saved file at its own path.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, getFileUri(context, file)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCustom.showToast(context, context.getString(R.string.app_failed_save_image));
                }
            });
            file = null;
        }
        return file;
    }

    public static void setTranslucentStatusBar(Context context, int color) {
        Window window = ((Activity) context).getWindow();
        // The window must draw the system bar backgrounds and the translucent flags must be
        // cleared, or setStatusBarColor has no visible effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // Replaces every earlier visibility flag with layout-stable alone, so the content keeps
        // its insets steady as the bars show or hide.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(color);
    }

    public static void setLightStatusBar(Context context, boolean set) {
        Activity activity = (Activity) context;
        View decorView = activity.getWindow().getDecorView();
        // Changes only the light-status-bar bit and keeps the other flags; the light flag draws
        // dark status-bar icons for light backgrounds.
        int vis = decorView.getSystemUiVisibility();
        if (set) {
            vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(vis);
    }
}

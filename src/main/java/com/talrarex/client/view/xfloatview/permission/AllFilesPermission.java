package com.talrarex.client.view.xfloatview.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

/**
 * Checks and requests access to all files (storage manager on Android 11 and later, read storage
 * before that).
 */
public class AllFilesPermission {

    private static volatile AllFilesPermission instance;

    public static AllFilesPermission getInstance() {
        if (instance == null) {
            synchronized (AllFilesPermission.class) {
                if (instance == null) {
                    instance = new AllFilesPermission();
                }
            }
        }
        return instance;
    }

    /**
     * True when the app cannot read the phone's files.
     */
    public boolean allFilesPermissionDeny(Context context) {
        if (hasAllFilesPermissionCheck()) {
            return !Environment.isExternalStorageManager();
        }
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasAllFilesPermissionCheck() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Opens the system page that grants this app access to all files; the result tells whether
     * the page was opened.
     */
    public void accessAllFilesPermission(Activity activity, OnConfirmResult result) {
        boolean opened = false;
        if (hasAllFilesPermissionCheck()) {
            Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            opened = true;
        }
        if (result != null) {
            result.confirmResult(opened);
        }
    }

    public interface OnConfirmResult {
        void confirmResult(boolean confirmed);
    }
}

package com.talrarex.client.ota.utils;

import android.content.Context;
import android.content.Intent;

import com.talrarex.client.utils.UiHelper;

import java.io.File;

public class PackageUtils {

    /**
     * Hands the downloaded package to the system installer through the app's FileProvider Uri.
     * NEW_TASK because the caller may be a Service.
     */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(UiHelper.getFileUri(context, new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}

package com.talrarex.client.activity;

import android.content.DialogInterface;

import com.blankj.utilcode.util.ToastUtils;
import com.talrarex.client.R;

/**
 * Handles a dialog cancel by stopping the transfer first, then telling the activity, then showing
 * a toast.
 */
class FileUploadCancelListener implements android.content.DialogInterface.OnCancelListener {
    final FileUploadActivity activity;
    FileUploadCancelListener(FileUploadActivity activity) {
        this.activity = activity;
    }
    /**
     * This method will be invoked when the dialog is canceled.
     *
     * @param dialog The dialog that was canceled will be passed into the
     *               method.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        activity.ftpManager.cancelUpload();
        activity.onUploadCanceled();
        ToastUtils.showShort(activity.getResources().getString(R.string.upload_task_cancel));
    }
}

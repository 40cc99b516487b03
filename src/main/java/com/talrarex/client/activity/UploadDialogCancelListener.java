/*
 * Handles the cancel action of the upload progress dialog. It stops the FTP upload, lets
 * FileUploadActivity react through onUploadCanceled, then shows a short toast, the same steps as
 * the dialog cancel listener.
 */
package com.talrarex.client.activity;

import com.blankj.utilcode.util.ToastUtils;
import com.talrarex.client.R;
import com.talrarex.client.view.dialog.UploadFileProgressDialog;

class UploadDialogCancelListener implements UploadFileProgressDialog.OnDialogListener {
    final FileUploadActivity activity;
    UploadDialogCancelListener(FileUploadActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onCancel() {
        // The upload is cancelled before onUploadCanceled runs, so the activity reacts after the
        // stop has been requested.
        activity.ftpManager.cancelUpload();
        activity.onUploadCanceled();
        ToastUtils.showShort(activity.getResources().getString(R.string.upload_task_cancel));
    }
}

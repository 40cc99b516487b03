/*
 * When the upload progress dialog is cancelled, stops the FTP upload, then resets the activity's
 * upload state, then shows a short cancellation toast.
 */
package com.talrarex.client.activity;

import com.blankj.utilcode.util.ToastUtils;
import com.talrarex.client.R;
import com.talrarex.client.view.dialog.UploadFileProgressDialog;

class UploadCancelListener implements UploadFileProgressDialog.OnDialogListener {
    final DocumentContentActivity activity;
    UploadCancelListener(DocumentContentActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onCancel() {
        activity.ftpManager.cancelUpload();
        activity.resetUpload();
        ToastUtils.showShort(activity.getResources().getString(R.string.document_upload_cancel));


    }
}

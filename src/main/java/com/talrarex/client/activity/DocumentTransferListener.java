/*
 * Relays FTP upload events for a DocumentUploadThread back to its DocumentContentActivity.
 * Failures and progress become handler messages. Success writes the remote path and flags onto the
 * activity, then runs the activity's pending action straight from this callback rather than
 * through the handler.
 */
package com.talrarex.client.activity;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.ralrara.common.ftpclient.FtpTransferListener;

/**
 * Upload listener for DocumentUploadThread. Failure goes to the handler as what 0 and progress
 * as what 2.
 */
class DocumentTransferListener implements FtpTransferListener {
    private final DocumentUploadThread task;
    DocumentTransferListener(DocumentUploadThread task) {
        this.task = task;
    }

    @Override
    public void onFailure(int nCode, String errMsg) {
        Log.d(DocumentContentActivity.TAG, "onFailed: " + nCode + "msg" + errMsg);
        // A code of -1 is only logged and sends no message, so the activity gets no failure notice
        // for it.
        if (nCode != -1) {
            // 上传文件失败
            task.activity.handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onProgress(long curSize, long totalSize) {
        Log.d(DocumentContentActivity.TAG, "onProgress: " + curSize + "/" + totalSize);
        Message message = Message.obtain();
        message.what = 2;
        Bundle data = new Bundle();
        // The handler must read these two keys; for example, 512 of 2048 bytes arrives as
        // bytesWritten=512 and totalSize=2048.
        data.putLong("bytesWritten", curSize);
        data.putLong("totalSize", totalSize);
        message.setData(data);
        task.activity.handler.sendMessage(message);
    }

    @Override
    public void onSuccess(int code, String message) {
        Log.d(DocumentContentActivity.TAG, "onSuccess: " + code + " -" + message);
        // The path is built the same way as in DocumentUploadThread.run, so directory "/docs" and
        // file "a.pdf" give "/docs/a.pdf".
        task.activity.remoteFolder = task.remoteDir + "/" + task.file.getName();

        // A real transfer took place, so the file is marked as not having been on the server
        // already. The action code is stored before doAction receives it.
        task.activity.remoteFileExists = false;
        task.activity.pendingAction = 9;
        DocumentContentActivity activity = task.activity;
        // doAction runs on whichever thread delivered onSuccess, not on the handler's thread.
        DocumentContentActivity.doAction(activity, activity.pendingAction);
    }
}

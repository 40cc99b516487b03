/*
 * Turns FTP upload callbacks for FileUploadThread into FileUploadActivity handler messages: what 0
 * on failure, what 2 for progress and what 1 with remotePath on success.
 */
package com.talrarex.client.activity;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.ralrara.common.ftpclient.FtpTransferListener;

class FileUploadTransferListener implements FtpTransferListener {
    private final FileUploadThread task;
    FileUploadTransferListener(FileUploadThread task) {
        this.task = task;
    }

    @Override
    public void onFailure(int nCode, String errMsg) {
        Log.d(FileUploadActivity.TAG, "onFailed: " + nCode + "msg" + errMsg);
        // Code -1 closes the activity instead of sending a failure message. Any other code sends
        // what 0.
        if (nCode != -1) {
            // 上传文件失败
            task.activity.handler.sendEmptyMessage(0);
        } else {
            task.activity.finish();
        }
    }

    @Override
    public void onProgress(long curSize, long totalSize) {
        Log.d(FileUploadActivity.TAG, "onProgress: " + curSize + "/" + totalSize);
        Message message = Message.obtain();
        message.what = 2;
        Bundle data = new Bundle();
        // The handler reads these keys; for example, 512 of 2048 bytes arrives as bytesWritten=512
        // and totalSize=2048.
        data.putLong("bytesWritten", curSize);
        data.putLong("totalSize", totalSize);
        message.setData(data);
        task.activity.handler.sendMessage(message);
    }

    @Override
    public void onSuccess(int code, String message) {
        Log.d(FileUploadActivity.TAG, "onSuccess: " + code + " -" + message);
        Message msg = Message.obtain();
        msg.what = 1;
        Bundle data = new Bundle();
        // The field is set before the message is sent. The path uses the same "/" join as
        // FileUploadThread.run, not the separator-suffixed directory given to uploadFile.
        task.activity.remoteFilePath = task.remoteDir + "/" + task.file.getName();
        //上传文件成功
        data.putString("remotePath", task.remoteDir + "/" + task.file.getName());
        msg.setData(data);
        task.activity.handler.sendMessage(msg);
    }
}

/*
 * Uploads one local file into a remote FTP directory for FileUploadActivity, reusing a remote copy
 * whose size matches. run looks up remoteDir/name through the activity's ftpManager. A failed
 * lookup uploads directly. HTTP_OK with a size mismatch deletes the remote copy and uploads once
 * the delete succeeds, while a failed delete sends what 0. Matching sizes send what 1 with the
 * path and start no transfer. Both upload routes go through the static upload helper, which hands
 * results to FileUploadTransferListener.
 */
package com.talrarex.client.activity;

import android.os.Bundle;
import android.os.Message;

import com.ralrara.common.ftpclient.FtpCallback;
import com.ralrara.common.ftpclient.FtpResult;
import com.ralrara.common.ftpclient.FtpTransferListener;

import java.io.File;
import java.net.HttpURLConnection;

class FileUploadThread extends Thread {

    final FileUploadActivity activity;

    final File file;
    final String remoteDir;

    FileUploadThread(FileUploadActivity activity, File file, String remoteDir) {
        this.activity = activity;
        this.file = file;
        this.remoteDir = remoteDir;
    }

    /**
     * The directory is passed with File.separator appended ("/docs" becomes "/docs/"), unlike the
     * "/" join used for remotePath in run.
     */
    static void upload(FileUploadThread fileUploadThread) {
        fileUploadThread.activity.ftpManager.uploadFile(fileUploadThread.file, fileUploadThread.remoteDir + File.separator, new FileUploadTransferListener(fileUploadThread));
    }

    @Override
    public void run() {
        super.run();
        // For example, "/docs" plus "a.pdf" gives "/docs/a.pdf". This is the path that is checked
        // and deleted, and it matches the one FileUploadTransferListener reports.
        String remotePath = remoteDir + "/" + file.getName();
        activity.ftpManager.checkExists(remotePath, 1500, new FtpCallback() {
            @Override
            public void onResult(FtpResult result) {
                // Only a negative code or HTTP_OK leads anywhere. Other codes end here and send no
                // message.
                if (result.getCode() < 0) {
                    // 查询文件失败
                    upload(FileUploadThread.this);
                } else if (result.getCode() == HttpURLConnection.HTTP_OK) {
                    // On a size mismatch the remote copy is deleted. The re-upload starts once
                    // the delete succeeds; a failed delete reports an upload failure.
                    if (result.getSize() != file.length()) {
                        // 文件校验失败，重新上传文件
                        activity.ftpManager.deleteFile(remotePath, new FtpTransferListener() {
                            @Override
                            public void onFailure(int nCode, String errMsg) {
                                activity.handler.sendEmptyMessage(0);
                            }

                            @Override
                            public void onProgress(long curSize, long totalSize) {

                            }

                            @Override
                            public void onSuccess(int code, String message) {
                                upload(FileUploadThread.this);
                            }
                        });
                    } else {
                        // No transfer is needed. remoteFilePath is set before the message is sent,
                        // so the handler can rely on it.
                        Message message = Message.obtain();
                        message.what = 1;
                        Bundle data = new Bundle();
                        data.putString("remotePath", remotePath);
                        activity.remoteFilePath = remotePath;
                        message.setData(data);
                        activity.handler.sendMessage(message);
                    }
                }
            }
        });

    }
}

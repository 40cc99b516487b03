/*
 * Uploads one local file into a remote FTP directory for DocumentContentActivity, and skips the
 * transfer when a copy of the same size is already there. run asks the activity's ftpManager
 * whether remoteDir/name exists. A negative code leads to a fresh upload. HTTP_OK with a different
 * size deletes the remote copy and then uploads again. A matching size reports success as message
 * 1 at once. DocumentTransferListener then handles progress and the result of any transfer,
 * reading this thread's activity, file and remoteDir fields.
 */
package com.talrarex.client.activity;

import android.os.Bundle;
import android.os.Message;

import com.ralrara.common.ftpclient.FtpCallback;
import com.ralrara.common.ftpclient.FtpResult;
import com.ralrara.common.ftpclient.FtpTransferListener;

import java.io.File;
import java.net.HttpURLConnection;

class DocumentUploadThread extends Thread {
    /**
     * These fields are package-visible because DocumentTransferListener reads them to reach the
     * handler and build the remote path.
     */
    final DocumentContentActivity activity;

    final File file;
    final String remoteDir;

    DocumentUploadThread(DocumentContentActivity activity, File file, String remoteDir) {
        this.activity = activity;
        this.file = file;
        this.remoteDir = remoteDir;

    }
    @Override
    public void run() {
        super.run();
        // For example, remoteDir "/docs" and file "a.pdf" give "/docs/a.pdf", the path that is
        // checked, deleted and reported.
        String remotePath = remoteDir + "/" + file.getName();
        activity.ftpManager.checkExists(remotePath, 1500, new FtpCallback() {
            @Override
            public void onResult(FtpResult result) {
                // A failed lookup is treated as "not present" and goes straight to upload. Any
                // code that is neither negative nor HTTP_OK falls through with no action.
                if (result.getCode() < 0) {
                    // 查询文件失败
                    activity.ftpManager.uploadFile(file, remoteDir, new DocumentTransferListener(DocumentUploadThread.this));
                } else if (result.getCode() == HttpURLConnection.HTTP_OK) {
                    // On a size mismatch the remote copy is deleted first. The re-upload starts
                    // once the delete succeeds; a failed delete reports an upload failure.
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
                                activity.ftpManager.uploadFile(file, remoteDir, new DocumentTransferListener(DocumentUploadThread.this));
                            }
                        });
                    } else {
                        // The sizes match, so the remote copy counts as already uploaded. The
                        // handler gets what 1 carrying remotePath.
                        Message message = Message.obtain();
                        message.what = 1;
                        Bundle data = new Bundle();
                        data.putString("remotePath", remotePath);
                        // Both fields are set before sendMessage, so the handler already sees
                        // them. remoteFileExists is true here but false after a real upload.
                        activity.remoteFolder = remotePath;

                        activity.remoteFileExists = true;

                        message.setData(data);
                        activity.handler.sendMessage(message);
                    }
                }
            }
        });

    }
}

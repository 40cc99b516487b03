/*
 * Starts upload, delete and existence-check tasks, each on its own AsyncTask, against the
 * FtpConfig set beforehand. setConfig must be called first, because each task is built with the
 * config held at call time. Only the most recent upload task is kept, so cancelUpload acts on that
 * one alone.
 */
package com.ralrara.common.ftpclient.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import com.ralrara.common.ftpclient.FtpCallback;
import com.ralrara.common.ftpclient.FtpTransferListener;

public class FtpManager {

    private FtpConfig config;
    private UploadTask uploadTask;

    public void setConfig(FtpConfig config) {
        this.config = config;
    }

    public void uploadFile(File uploadFile, String remoteDir, FtpTransferListener callback) {

        try {
            // The stream is opened here but closed by UploadTask, either after storing or on
            // cancel.
            FileInputStream inputStream = new FileInputStream(uploadFile);
            String fileName = uploadFile.getName();
            uploadTask = new UploadTask(config, remoteDir, fileName, inputStream, callback);
            uploadTask.execute();
        } catch (FileNotFoundException e) {
            // When the local file cannot be opened, no task starts and the listener receives no
            // callback.
            e.printStackTrace();
        }
    }

    public void deleteFile(String remoteDescPath, FtpTransferListener callback) {
        DeleteTask task = new DeleteTask(config, remoteDescPath, callback);
        task.execute();
    }

    public void checkExists(String remotePath, int connectTimeout, FtpCallback callback) {
        ExistsTask task = new ExistsTask(config, remotePath, connectTimeout, callback);
        task.execute();
    }

    public void cancelUpload() {
        // Any exception from cancelling, including when no upload has been started, is printed and
        // swallowed.
        try {
            this.uploadTask.cancel();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}

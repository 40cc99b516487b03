/*
 * Deletes one remote file on a background thread by connecting, logging in and sending a raw DELE
 * command, then reports the outcome to an FtpTransferListener. doInBackground fills an
 * FtpResultImpl, and onPostExecute routes it to onSuccess when the code is zero or positive and to
 * onFailure otherwise. Each run opens and closes its own FTPClient, so no connection is shared
 * with other tasks.
 */
package com.ralrara.common.ftpclient.manager;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPReply;

import com.ralrara.common.ftpclient.FtpResult;
import com.ralrara.common.ftpclient.FtpTransferListener;

class DeleteTask extends AsyncTask<String, Object, Object> {
    private static final String TAG = DeleteTask.class.getSimpleName();

    private FtpConfig config;
    private String remotePath;
    private FtpTransferListener callback;

    public DeleteTask(FtpConfig config, String remotePath, FtpTransferListener callback) {
        this.config = config;
        this.remotePath = remotePath;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute(); //执行前执行
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values); //每涨进一次，执行一次
    }

    @Override
    protected Object doInBackground(String... strings) {
        // Code starts at 0 with the path as message; every failing branch overwrites both.
        FtpResultImpl result = new FtpResultImpl(0, remotePath);
        //1.创建FTPClient
        FTPClient ftpClient = new FTPClient();
        try {
            //2.连接FTP服务器
            ftpClient.connect(config.getHost(), config.getPort());
            //3.登录FTP服务器
            boolean flag = ftpClient.login(config.getUser(), config.getPassword());
            int reply = ftpClient.getReplyCode();
            // Both the login return value and the latest reply code must be positive; either
            // failing yields -403.
            if (flag && FTPReply.isPositiveCompletion(reply)) {
                // Commons Net's default control encoding is ISO-8859-1, so re-reading the UTF-8
                // bytes this way puts those same UTF-8 bytes on the wire.
                remotePath = new String(remotePath.getBytes("UTF-8"), "iso-8859-1");
                boolean deleteFile = FTPReply.isPositiveCompletion(ftpClient.sendCommand(FTPCmd.DELE.getCommand(), remotePath));
                Log.d(TAG, "remoteFileFullPath = " + remotePath + " deleteFile is " + deleteFile);

                // sendCommand leaves the DELE reply as the current reply code, so a refusal is
                // reported negated, e.g. 550 becomes -550 and lands in onFailure.
                result.setCode(deleteFile ? 0 : -ftpClient.getReplyCode());
                result.setMessage(deleteFile ? "delete succeed" : "delete refused");
                ftpClient.sendCommand(FTPCmd.QUIT);
            } else {
                result.setCode(-403);
                result.setMessage("login failed");
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.setCode(-1);
            result.setMessage("delete failed");
        } finally {
            try {
                //关闭FTP连接
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Object o) {
        FtpResult result = (FtpResult) o;
        // Runs on the main thread; zero counts as success here.
        if (result.getCode() >= 0) {
            callback.onSuccess(result.getCode(), result.getMessage());
        } else {
            callback.onFailure(result.getCode(), result.getMessage());
        }
    }
}

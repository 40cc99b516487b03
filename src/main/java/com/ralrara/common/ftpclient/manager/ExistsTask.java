/*
 * Checks on a background thread whether a remote path exists and, for a single regular file,
 * records its size, then passes the FtpResult to an FtpCallback. Unlike the other tasks it applies
 * a caller-supplied connect timeout and hands over the result unsplit, so the callback must read
 * the code itself. Codes are 200 when found, -404 when nothing is listed, -403 when login is
 * rejected and -1 on an I/O error.
 */
package com.ralrara.common.ftpclient.manager;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import com.ralrara.common.ftpclient.FtpCallback;
import com.ralrara.common.ftpclient.FtpResult;

class ExistsTask extends AsyncTask<Void, Object, Object> {

    private FtpConfig config;
    private String remotePath;
    private FtpCallback callback;
    private int connectTimeout;

    public ExistsTask(FtpConfig config, String remotePath, int connectTimeout, FtpCallback callback) {
        this.config = config;
        this.remotePath = remotePath;
        this.callback = callback;
        this.connectTimeout = connectTimeout;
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
    protected Object doInBackground(Void... voids) {
        FtpResultImpl result = new FtpResultImpl(0, "");
//      1.创建FTPClient
        FTPClient ftpClient = new FTPClient();
        // Set before connect so it bounds the connection attempt; the value is in milliseconds.
        ftpClient.setConnectTimeout(connectTimeout);

        try {
            //2.连接FTP服务器
            ftpClient.connect(config.getHost(), config.getPort());

            //3.登录FTP服务器
            boolean flag = ftpClient.login(config.getUser(), config.getPassword());
            int reply = ftpClient.getReplyCode();
            if (flag && FTPReply.isPositiveCompletion(reply)) {
                // Same re-encoding as the other tasks, so the UTF-8 bytes reach the server through
                // the default ISO-8859-1 control channel.
                remotePath = new String(remotePath.getBytes("UTF-8"), "iso-8859-1");
                // Moves to the root so a relative remotePath resolves from there; the reply is not
                // checked.
                ftpClient.sendCommand(FTPCmd.CWD.getCommand(), "/");

                // Existence rests only on this name listing returning at least one entry; the
                // detailed listing below is used just for the size.
                String[] files = ftpClient.listNames(remotePath);
                FTPFile[] remoteFiles = ftpClient.listFiles(remotePath);
                if (files != null && files.length > 0) {
                    result.setCode(200);
                    result.setMessage("exists");

                    // Size is set only when the listing holds exactly one regular file; otherwise
                    // it keeps its default of 0.
                    if (remoteFiles != null && remoteFiles.length == 1 && remoteFiles[0].isFile()) {
                        result.setSize(remoteFiles[0].getSize());
                    }
                } else {
                    result.setCode(-404);
                    result.setMessage("not found");
                }
            } else {
                result.setCode(-403);
                result.setMessage("login failed");
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.setCode(-1);
            result.setMessage("exists failed");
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
        // Every outcome, failures included, arrives through this single method.
        callback.onResult(result);
    }
}

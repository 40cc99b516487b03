/*
 * Uploads one local stream into a remote directory on a background thread and reports progress and
 * the final outcome to an FtpTransferListener. doInBackground connects, logs in, creates and
 * enters the directory, then stores the stream while ProgressForwarder calls reportProgress. Those
 * counts are published, and onProgressUpdate throttles them to whole-percent steps on the main
 * thread. The logged-in FTPClient is kept in a field so cancel can disconnect it and start a
 * DeleteTask for the remote file, after which the listener hears of failure. onPostExecute sends
 * non-negative codes to onSuccess and negative ones to onFailure.
 */
package com.ralrara.common.ftpclient.manager;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPReply;

import com.ralrara.common.ftpclient.FtpResult;
import com.ralrara.common.ftpclient.FtpTransferListener;

class UploadTask extends AsyncTask<String, Object, Object> {

    private FtpConfig config;
    private FtpTransferListener listener;
    private String remoteDir, remotePath;
    private String fileName;
    private InputStream inputStream;
    private FTPClient ftpClient;
    /**
     * Last percentage forwarded; starting at -1 lets the first update through, even at 0%.
     */
    private int lastPercent;

    public UploadTask(FtpConfig config, String remoteDir, String fileName, InputStream inputStream, FtpTransferListener listener) {
        this.config = config;
        this.remoteDir = remoteDir;
        this.fileName = fileName;
        // Built from the unconverted names, so cancel deletes by this original string.
        this.remotePath = remoteDir + "/" + fileName;
        this.inputStream = inputStream;
        this.listener = listener;
        this.lastPercent = -1;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute(); //执行前执行
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values); //每涨进一次，执行一次

        long current = (Long) values[0];
        long total = (Long) values[1];
        // Integer percent, e.g. 512 of 2048 bytes gives 25; a total of 0 makes this long division
        // throw ArithmeticException.
        int percent = (int) (100 * current / total);

        // Forwards only when the percent rises or the transfer is complete, so many small blocks
        // within one percent produce a single callback.
        if (this.lastPercent < percent || current >= total) {
            this.lastPercent = percent;
            this.listener.onProgress(current, total);
        }
    }

    //供进度监听器转发上传进度
    void reportProgress(long current, long total) {
        publishProgress(current, total);
    }

    /**
     * Closes the stream and the stored connection, then deletes the remote path; the listener gets
     * onFailure with -1 whatever the delete result.
     */
    protected void cancel() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
            if (this.ftpClient != null) {
                this.ftpClient.disconnect();
            }

            //取消的上传无论删除结果如何都以 -1 失败告知
            DeleteTask deleteTask = new DeleteTask(config, remotePath, new FtpTransferListener() {
                @Override
                public void onProgress(long currentSize, long totalSize) {
                }

                @Override
                public void onSuccess(int code, String message) {
                    listener.onFailure(-1, message);
                }

                @Override
                public void onFailure(int code, String message) {
                    listener.onFailure(-1, message);
                }
            });
            deleteTask.execute();

            // Cleared after the delete starts, so a second cancel skips the disconnect.
            this.ftpClient = null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Object doInBackground(String... strings) {
        // The success message is the remote path built from the unconverted names.
        FtpResultImpl result = new FtpResultImpl(0, remoteDir + "/" + fileName);

//      1.创建FTPClient
        FTPClient ftpClient = new FTPClient();
        try {
            //2.连接FTP服务器
            ftpClient.connect(config.getHost(), config.getPort());

            //3.登录FTP服务器
            boolean flag = ftpClient.login(config.getUser(), config.getPassword());
            int reply = ftpClient.getReplyCode();
            if (flag && FTPReply.isPositiveCompletion(reply)) {
                // Stored only after a successful login, so a cancel before this point has no
                // client to disconnect.
                this.ftpClient = ftpClient;

                // Both names are re-encoded the same way as in the other tasks; the MKD and CWD
                // replies that follow are not checked, so an existing directory does not stop the
                // upload.
                remoteDir = new String(remoteDir.getBytes("UTF-8"), "iso-8859-1");
                fileName = new String(fileName.getBytes("UTF-8"), "iso-8859-1");

                //创建远程文件夹
                ftpClient.sendCommand(FTPCmd.MKD.getCommand(), remoteDir);

                //切换至远程文件夹
                ftpClient.sendCommand(FTPCmd.CWD.getCommand(), remoteDir);

                //4.进行文件上传
                final int BUFF_SIZE = 1024;
                ftpClient.setBufferSize(BUFF_SIZE);

                ftpClient.setControlEncoding("UTF-8");
                // Passive mode makes the client open the data connection, and binary type sends
                // the bytes unchanged.
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);

                // Echoes each command and reply to System.out; the true flag suppresses the login
                // details.
                ftpClient.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
                // available() serves as the total for percentage calculation.
                long totalBytes = inputStream.available();
                ftpClient.setCopyStreamListener(new ProgressForwarder(this, totalBytes));

                // A false return becomes the negated reply code, e.g. 553 gives -553; on success
                // the code stays 0.
                if (!ftpClient.storeFile(fileName, inputStream)) {
                    result.setCode(-ftpClient.getReplyCode());
                    result.setMessage("upload refused");
                }

                //关闭流
                inputStream.close();
            } else {
                // This task uses -100 for a rejected login, while the delete and exists tasks use
                // -403.
                result.setCode(-100);
                result.setMessage("login failed");
            }

        } catch (IOException e) {
            e.printStackTrace();
            result.setCode(-1);
            result.setMessage("upload failed");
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
        // Runs on the main thread; a code of 0 from a completed store is reported as success.
        if (result.getCode() >= 0) {
            listener.onSuccess(result.getCode(), result.getMessage());
        } else {
            listener.onFailure(result.getCode(), result.getMessage());
        }
    }
}

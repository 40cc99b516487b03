/*
 * Progress and final-outcome callbacks that UploadTask and DeleteTask invoke from AsyncTask
 * callbacks.
 */
package com.ralrara.common.ftpclient;

public interface FtpTransferListener {

    void onProgress(long currentSize, long totalSize);

    void onSuccess(int code, String message);

    void onFailure(int code, String message);

}

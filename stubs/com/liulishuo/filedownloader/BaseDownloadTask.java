// Stand-in for FileDownloader's BaseDownloadTask (com.liulishuo.filedownloader.BaseDownloadTask): the download task
// the app holds; DownloadTask does the work.
package com.liulishuo.filedownloader;

public interface BaseDownloadTask {
    BaseDownloadTask setPath(String path);

    BaseDownloadTask addHeader(String name, String value);

    BaseDownloadTask setListener(FileDownloadListener listener);

    String getUrl();

    String getPath();

    boolean isRunning();

    boolean pause();

    boolean reuse();

    int start();
}

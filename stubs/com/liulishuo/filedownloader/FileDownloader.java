// Stand-in for FileDownloader's entry point (com.liulishuo.filedownloader.FileDownloader): getImpl().create(url)
// makes a download task.
package com.liulishuo.filedownloader;

public class FileDownloader {
    private static final FileDownloader INSTANCE = new FileDownloader();

    public static FileDownloader getImpl() {
        return INSTANCE;
    }

    public BaseDownloadTask create(String url) {
        return new DownloadTask(url);
    }
}

// Stand-in for FileDownloader's BaseDownloadTask (com.liulishuo.filedownloader.BaseDownloadTask): the same task type as a.
package com.liulishuo.filedownloader;

public interface BaseDownloadTask extends a {
}

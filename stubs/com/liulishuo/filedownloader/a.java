// Stand-in for FileDownloader's BaseDownloadTask under its obfuscated name (com.liulishuo.filedownloader.a): the type
// the app keeps its download task in; the task itself is c / DownloadTask.
package com.liulishuo.filedownloader;

public interface a {
}

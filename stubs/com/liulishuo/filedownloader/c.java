// Stand-in for FileDownloader's DownloadTask under its obfuscated name (com.liulishuo.filedownloader.c): the same task
// as DownloadTask, which q.b().a(url) creates.
package com.liulishuo.filedownloader;

public class c extends DownloadTask {
    c(String url) {
        super(url);
    }
}

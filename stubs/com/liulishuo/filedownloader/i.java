// Stand-in for FileDownloader's FileDownloadListener under its obfuscated name (com.liulishuo.filedownloader.i): the
// download callbacks, delivered on the main thread by DownloadTask.
package com.liulishuo.filedownloader;

public abstract class i {
    protected abstract void pending(a task, int soFarBytes, int totalBytes);

    protected void connected(a task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
    }

    protected abstract void progress(a task, int soFarBytes, int totalBytes);

    protected void blockComplete(a task) {
    }

    protected void retry(a task, Throwable ex, int retryingTimes, int soFarBytes) {
    }

    protected abstract void completed(a task);

    protected abstract void paused(a task, int soFarBytes, int totalBytes);

    protected abstract void error(a task, Throwable e);

    protected abstract void warn(a task);
}

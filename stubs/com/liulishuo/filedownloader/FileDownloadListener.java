// Stand-in for FileDownloader's FileDownloadListener (com.liulishuo.filedownloader.FileDownloadListener): the same
// listener as i, with the callbacks typed on BaseDownloadTask.
package com.liulishuo.filedownloader;

public abstract class FileDownloadListener extends i {
    protected abstract void pending(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes);

    protected abstract void progress(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void blockComplete(BaseDownloadTask task);

    protected abstract void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes);

    protected abstract void completed(BaseDownloadTask task);

    protected abstract void paused(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void error(BaseDownloadTask task, Throwable e);

    protected abstract void warn(BaseDownloadTask task);

    @Override
    protected final void pending(a task, int soFarBytes, int totalBytes) {
        pending((BaseDownloadTask) task, soFarBytes, totalBytes);
    }

    @Override
    protected final void connected(a task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        connected((BaseDownloadTask) task, etag, isContinue, soFarBytes, totalBytes);
    }

    @Override
    protected final void progress(a task, int soFarBytes, int totalBytes) {
        progress((BaseDownloadTask) task, soFarBytes, totalBytes);
    }

    @Override
    protected final void blockComplete(a task) {
        blockComplete((BaseDownloadTask) task);
    }

    @Override
    protected final void retry(a task, Throwable ex, int retryingTimes, int soFarBytes) {
        retry((BaseDownloadTask) task, ex, retryingTimes, soFarBytes);
    }

    @Override
    protected final void completed(a task) {
        completed((BaseDownloadTask) task);
    }

    @Override
    protected final void paused(a task, int soFarBytes, int totalBytes) {
        paused((BaseDownloadTask) task, soFarBytes, totalBytes);
    }

    @Override
    protected final void error(a task, Throwable e) {
        error((BaseDownloadTask) task, e);
    }

    @Override
    protected final void warn(a task) {
        warn((BaseDownloadTask) task);
    }
}

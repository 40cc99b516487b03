/*
 * Drives the update download button from FileDownloader callbacks. Progress updates the button's
 * percentage. Completion marks the button finished, records the APK path in shared preferences and
 * opens the installer. An error either restarts the same task or re-runs the update check. The
 * pending, connected, retry, warn, paused and blockComplete callbacks do nothing, and the listener
 * reads its path from the activity that created it.
 */
package com.talrarex.client.activity;

import com.blankj.utilcode.util.LogUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.talrarex.client.R;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.ota.AppUpdateManager;
import com.talrarex.client.ota.utils.PackageUtils;
import com.talrarex.client.utils.UiHelper;
import com.talrarex.client.view.DownloadProgressButton;

class ApkDownloadListener extends FileDownloadListener {
    final DownloadProgressButton button;
    final ScreenMainActivity activity;
    ApkDownloadListener(ScreenMainActivity activity, DownloadProgressButton button) {
        this.activity = activity;
        this.button=button;
    }
    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {

    }

    @Override
    protected void warn(BaseDownloadTask task) {

    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        // 下载中...
        LogUtils.d(ScreenMainActivity.TAG, "------------progress------------: soFarBytes: " + soFarBytes + "  totalBytes: " + totalBytes);
        // The percent text is parsed as a float after any comma becomes a dot, so a comma decimal
        // such as "42,5" still gives 42.5.
        button.setProgressText("下载中", Float.parseFloat(UiHelper.formatPercent(soFarBytes, totalBytes).replace(',', '.')));
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        // 下载完成...
        LogUtils.d(ScreenMainActivity.TAG, "------------completed------------: url: " + task.getUrl() + "  path: " + task.getPath());

        // Progress is set to 100 directly, so the button shows full even if the last progress
        // callback reported less.
        button.setProgressText(activity.getString(R.string.download_completed), 100.0F);
        button.setState(3);

        // Saves activity.apkPath, not the task's own path, and does so before installApk is
        // called.
        SharedPreferencesUtil.putData("SP_APK_PATH", activity.apkPath);
        PackageUtils.installApk(activity, activity.apkPath);
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        LogUtils.d(ScreenMainActivity.TAG, "------------error------------: url: " + task.getUrl() + "  path: " + task.getPath() + "Throwable" + e.getMessage());

        // Only this exact message goes through reuse() then start(). Any other message, null included,
        // re-runs the update check and turns the tip flag on.
        if("unexpected end of stream".equals(e.getMessage())){
            // reuse() resets the finished task so that start() can run it again with the same URL
            // and path.
            task.reuse();
            task.start();
        }else{
            // A fresh check lets the update flow begin again; unlike the startup check in
            // UpdateCheckObserver, which sets the tip flag false, this path sets it true.
            AppUpdateManager.getInstance().checkUpdate(activity);
            AppUpdateManager.getInstance().setShowTip(true);
        }
    }

    @Override
    protected void blockComplete(BaseDownloadTask task) {

    }
}

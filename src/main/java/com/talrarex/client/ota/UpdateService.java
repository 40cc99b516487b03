/*
 * Background service that checks for an app update each time it is started and guides the user
 * through installing it. onStartCommand asks AppUpdateManager to check, with this service as the
 * callback. checkUpdateSuccess skips an ignored version, records the new version name, and shows
 * an UpdateTipWindow if external storage has room. The window's buttons either record the version
 * as ignored or drive downloadAPK, which fetches a zip with FileDownloader, unpacks it, records
 * the APK path and starts installation. Download errors and failed unzips start a new check, which
 * can show the dialog again.
 */
package com.talrarex.client.ota;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.talrarex.client.R;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.ota.bean.JsonBeanList;
import com.talrarex.client.ota.http.Constant;
import com.talrarex.client.ota.utils.CheckStorageHelper;
import com.talrarex.client.ota.utils.PackageUtils;
import com.talrarex.client.ota.utils.UnzipUtil;
import com.talrarex.client.view.DownloadProgressButton;
import com.talrarex.client.view.xpopup.UpdateTipWindow;

import java.io.File;

/**
 * 主要功能：查询服务器端是否有最新版本更新，并下载安装
 */
public class UpdateService extends Service implements CheckUpdateCallback {

    private static final String TAG = UpdateService.class.getSimpleName();

    private static final int CHECK_HOUR = 0;
    private static final int CHECK_MINUTE = 1;

    private boolean hadRegisterTimerCheck = false;

    private UpdateTipWindow updateTipWindow; //更新版本
    /**
     * The one download the service tracks; downloadAPK reuses it while it runs, and the pause
     * button pauses it.
     */
    private BaseDownloadTask singleTask; //下载apk
    private boolean isOtaTimerUp = false; // 判断ota定时器是否时间到了。
    public UpdateService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The check runs on every start, and START_REDELIVER_INTENT makes the system restart a killed
     * service with its intent, so the check runs again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 获取是否需要进行更新
        AppUpdateManager.getInstance().checkUpdate(this);
        // START_REDELIVER_INTENT
        return Service.START_REDELIVER_INTENT;
    }

    private void downloadAPK(String downloadUrl, DownloadProgressButton downloadProgressButton) {
        // The file name is the URL's last path segment, so ".../update/app_v2.zip" gives
        // "app_v2.zip"; a URL with no slash keeps the whole string, because lastIndexOf returns
        // -1.
        final String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + fileName;
        Log.d(TAG, "------------download------------: url: " + downloadUrl + "  path: " + filePath);

        // While a task is running, a second request starts no new download: the task is paused and
        // started again if the pause succeeded, and the URL passed to this call is not used.
        if (singleTask != null && singleTask.isRunning()) {
            if (singleTask.pause()) {
                singleTask.start();
            }
            return;
        }
        BaseDownloadTask downloadTask = FileDownloader.getImpl().create(downloadUrl);
        downloadTask.setPath(filePath);
        downloadTask.addHeader("Connection", "close");
        FileDownloadListener fileDownloadListener = new FileDownloadListener() {

            @Override
            protected void completed(BaseDownloadTask task) {
                Log.d(TAG, "------------completed------------: url: " + task.getUrl() + "  path: " + task.getPath());
                // The zip is unpacked into a fixed folder, and the zip file is deleted whether or
                // not unpacking worked.
                String fileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.talrarex.client";
                boolean unzipped = UnzipUtil.decompressFile(fileDir, task.getPath());
                //Delete Zip File
                new File(task.getPath()).delete();
                if (!unzipped) {
                    // 解压失败时不安装，与下载出错一样重新检查更新
                    AppUpdateManager.getInstance().checkUpdate(UpdateService.this);
                    return;
                }
                // The install path assumes the archive holds XbhShare.apk at its top level;
                // storing the path lets AppUpdateManager.checkAPKRemove delete the file later.
                String apkPath = fileDir + File.separator + "XbhShare.apk";
                SharedPreferencesUtil.putData(AppUpdateManager.SP_APK_PATH, apkPath);
                PackageUtils.installApk(UpdateService.this,apkPath);
            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.d(TAG, "------------progress------------: soFarBytes: " + soFarBytes + "  totalBytes: " + totalBytes);
                // The long cast keeps soFarBytes * 100 from overflowing int: with 30,000,000 of
                // 60,000,000 bytes, 3,000,000,000 / 60,000,000 gives 50 percent.
                downloadProgressButton.setProgressText("下载中", (int) ((long) soFarBytes * 100 / totalBytes));
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                Log.d(TAG, "------------error------------: url: " + task.getUrl() + "  path: " + task.getPath() + "Throwable" + e.getMessage());
                // A stream that was cut short is retried by reusing and restarting the same task;
                // any other error, including one with a null message, starts a new update check
                // instead.
                if("unexpected end of stream".equals(e.getMessage())){
                    task.reuse();
                    task.start();
                }else {
                    AppUpdateManager.getInstance().checkUpdate(UpdateService.this);
                }
            }

            @Override
            protected void warn(BaseDownloadTask task) {

            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {

            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {

            }
        };

        downloadTask.setListener(fileDownloadListener);
        // Stored before start, so a pause click that arrives during the download can find the
        // task.
        singleTask = downloadTask;
        downloadTask.start();
    }

    private void showDownloadDialog(JsonBeanList.ListBean jsonBean, boolean mustUpdate) {
        // Only one dialog is shown at a time: the previous one is dismissed before a new one is
        // built.
        if(updateTipWindow!=null) {
            updateTipWindow.dismiss();
            updateTipWindow=null;
        }

        // 构建更新弹窗
        com.lxj.xpopup.XPopup.Builder popupBuilder = new com.lxj.xpopup.XPopup.Builder(this);

        popupBuilder.hasBlurBg(false);
        popupBuilder.isDestroyOnDismiss(true);
        popupBuilder.hasShadowBg(true);
        UpdateTipWindow updateTipWindow = new UpdateTipWindow(this, jsonBean, mustUpdate);
        popupBuilder.asCustom(updateTipWindow);
        // The cast keeps the shown window in the field, so the next call can dismiss it; the click
        // listener is attached after show.
        this.updateTipWindow = (UpdateTipWindow) updateTipWindow.show();

        this.updateTipWindow.setOnClickBottomListener(new UpdateTipWindow.OnClickBottomListener() {

            @Override
            public void onNegativeClick() {
                // Remembering the version name makes checkUpdateSuccess skip this exact version
                // until the stored value changes.
                SharedPreferencesUtil.putData(AppUpdateManager.SP_IGNORE_VERSION, jsonBean.getVersionName());
            }

            @Override
            public void onPositiveClick(DownloadProgressButton downloadProgressButton) {
                // Clears any ignored version, so later checks can offer updates again.
                SharedPreferencesUtil.putData(AppUpdateManager.SP_IGNORE_VERSION, "");

                // Each click toggles the button: states 0 and 2 switch to 1 and call downloadAPK,
                // and state 1 switches to 2, shows the download label and pauses the task.
                if (downloadProgressButton.getState() == 0 || downloadProgressButton.getState() == 2) {
                    downloadProgressButton.setState(1);
                    downloadAPK(jsonBean.getDownUrl(),downloadProgressButton);
                } else if (downloadProgressButton.getState() == 1) {
                    downloadProgressButton.setState(2);
                    downloadProgressButton.setCurrentText(getResources().getString(R.string.download));
                    if (singleTask!=null)
                        singleTask.pause();
                }
            }
        });

    }

    @Override
    public void checkUpdateFail() {
        // A failed check only logs; another check happens only when the service is started again
        // or a download error or failed unzip triggers one.
        Log.i(TAG,"---------checkUpdateFail--------");
    }

    @Override
    public void checkUpdateSuccess(JsonBeanList.ListBean jsonBean) {
        Log.i(TAG,"---------checkUpdateSuccess--------");
        // 判断是否获取到了新版本信息
        if (jsonBean != null) {
            // The stored name is compared exactly, so only the version the user dismissed is
            // skipped.
            String ignoreVersion = (String) SharedPreferencesUtil.getData(AppUpdateManager.SP_IGNORE_VERSION, "");
            if (ignoreVersion.equals(jsonBean.getVersionName())) {
                Log.i(TAG, "---------ignoreVersion--------");
                // 如果已经忽略了该版本，就直接退出
                return;
            }
            // Recorded before the storage check, so the version is remembered even when no dialog
            // appears; AppUpdateManager.checkAPKRemove reads it later.
            SharedPreferencesUtil.putData(AppUpdateManager.SP_NEW_VERSION, jsonBean.getVersionName());

            // Without enough free external storage, no dialog is shown.
            if(CheckStorageHelper.getInstance().checkAvailableExternalMemory() ){
                // An update type equal to UPDATE_TYPE_BACK_FORCE opens the dialog with mustUpdate
                // true; any other value opens it with mustUpdate false.
                if(Integer.parseInt(jsonBean.getUpdateType()) == Constant.UPDATE_TYPE_BACK_FORCE){
                    showDownloadDialog(jsonBean, true);
                }else{
                    showDownloadDialog(jsonBean, false);
                }
            }
        } else {
            // 没有新版本信息
            SharedPreferencesUtil.putData(AppUpdateManager.SP_NEW_VERSION, "");
        }
    }
}

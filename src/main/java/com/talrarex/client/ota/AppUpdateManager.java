/*
 * Process-wide singleton that wraps an HttpExecutor for update checks and keeps a show-tip flag
 * for callers. checkAPKRemove uses the version stored under SP_NEW_VERSION and the path stored
 * under SP_APK_PATH, both written by UpdateService, to delete a downloaded APK once that version
 * no longer counts as new.
 */
package com.talrarex.client.ota;

import android.text.TextUtils;

import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.ota.parse.HttpExecutor;

import java.io.File;

/**
 * 主要功能：app更新
 */
public class AppUpdateManager {
    private static final String TAG = "AppUpdateManager";
    private static volatile AppUpdateManager instance;

    private HttpExecutor mHttpExecutor;

    public static final String SP_NEW_VERSION = "SP_NEW_VERSION";
    public static final String SP_APK_PATH = "SP_APK_PATH";

    /**
     * 用户点击忽略，而隐藏提示框，直到SharedPreference被删除，这次不再主动提示服务器上的版本更新
     */
    public static final String SP_IGNORE_VERSION = "SP_IGNORE_VERSION";

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean isShowTip;

    private AppUpdateManager() {
        isShowTip = false;
        mHttpExecutor = new HttpExecutor();
    }

    public static AppUpdateManager getInstance() {
        if (instance == null) {
            synchronized (AppUpdateManager.class) {
                if (instance == null) {
                    instance = new AppUpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Deletes the file only when a version name is stored and foundNewVersion says it is not
     * newer; while the stored version still counts as new, or when none is stored, the APK is
     * kept.
     */
    public void checkAPKRemove() {
        String newVersion = (String) SharedPreferencesUtil.getData(SP_NEW_VERSION, "");
        if (!TextUtils.isEmpty(newVersion) && !foundNewVersion(newVersion)) {
            String apkPath = (String) SharedPreferencesUtil.getData(SP_APK_PATH, "");
            if (!TextUtils.isEmpty(apkPath)) {
                File apkFile = new File(apkPath);
                if (apkFile.exists()) {
                    apkFile.delete();
                }
            }
        }
    }

    public void checkUpdate(CheckUpdateCallback callback) {
        if (mHttpExecutor != null) {
            mHttpExecutor.checkUpdate(callback);
        }
    }

    /**
     *
     * @param version
     * @return        true: 存在新的版本   false: 不存在新版本
     */
    public boolean foundNewVersion(String version) {
        boolean foundNewVersion = false;
        if (mHttpExecutor != null) {
            // The check itself is static in HttpExecutor; the instance only gates the call, and
            // the constructor always sets it.
            foundNewVersion = HttpExecutor.foundNewVersion(version);
        }
        return foundNewVersion;
    }

    public boolean isShowTip() {
        return isShowTip;
    }

    public void setShowTip(boolean showTip) {
        isShowTip = showTip;
    }
}

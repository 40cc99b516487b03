/*
 * Shared codes: four update types, two string keys for a silent-install action and its path extra,
 * and four file types. HttpExecutor sends FILE_TYPE_DATA_APP as the fileType query and keeps
 * entries with system or data app types.
 */
package com.talrarex.client.ota.http;

public class Constant {

    public static final int UPDATE_TYPE_MANUAL = 1;   //手动更新
    public static final int UPDATE_TYPE_PUSH = 2;   //推送 预约更新
    public static final int UPDATE_TYPE_FRONT_FORCE = 3;  //前台强制更新
    public static final int UPDATE_TYPE_BACK_FORCE = 4;   //后台强制更新


    public static final String ACTION_SILENT_INSTALL = "action_silent_install";
    public static final String EXTRA_INSTALL_PATH = "extra_install_path";



    /**
     * 文件类型：1固件包；2系统app包；3data app包；4组件包
     */
    public static final int FILE_TYPE_FIRMWARE = 1;
    public static final int FILE_TYPE_SYSTEM_APP = 2;
    public static final int FILE_TYPE_DATA_APP = 3;
    public static final int FILE_TYPE_COMPONECT = 4;
}

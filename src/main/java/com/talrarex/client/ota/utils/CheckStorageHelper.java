/*
 * Reports external storage space through StatFs so that an upgrade can be refused when free space
 * is low. The singleton from getInstance offers three queries: the ratio check, the raw ratio, and
 * free bytes for any path. The ratio methods read the mounted primary external storage twice, once
 * for total bytes and once for free bytes. They fall back to the ERROR value when that storage is
 * not mounted.
 */
package com.talrarex.client.ota.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

//检查外存封装类
public class CheckStorageHelper {
    //检查的空间最低限值，低于该值无法升级，比例低于5%
    public static final float CHECK_AVAILABLE_PROPORTION = 0.05f;

    private CheckStorageHelper(){}

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage makes both size methods return
     * ERROR.
     */
    private boolean externalMemoryAvailable() {
        String externalStorageState = Environment.getExternalStorageState();
        return externalStorageState.equals(Environment.MEDIA_MOUNTED);
    }

    //获得SD卡的可用空间大小
    private long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(path.getPath());
            long blockSize = statFs.getBlockSizeLong();
            long availableBCount = statFs.getAvailableBlocksLong();
            // Free bytes are available blocks times block size, e.g. 500000 blocks of 4096 bytes
            // give 2048000000 bytes.
            return availableBCount * blockSize;
        } else {
            return ERROR;
        }
    }

    //获得SD卡的总大小
    private long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(path.getPath());
            long blockSize = statFs.getBlockSizeLong();
            long totalBCount = statFs.getBlockCountLong();
            return totalBCount * blockSize;
        } else {
            return ERROR;
        }
    }

    private static final int ERROR = -1;
    private static final String TAG = "CheckStorageHelper";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile CheckStorageHelper checkStorageHelper;

    public static CheckStorageHelper getInstance() {
        if (checkStorageHelper == null) {
            synchronized (CheckStorageHelper.class) {
                if (checkStorageHelper == null) {
                    checkStorageHelper = new CheckStorageHelper();
                }
            }
        }

        return checkStorageHelper;
    }

    //检查可用空间是否高于最低限制值
    public boolean checkAvailableExternalMemory() {

        double pro = getAvailableExternalMemoryProportion();
        // An ERROR ratio of -1 fails this test, so unmounted storage counts as too little space.
        // For example, 2 GB free of 32 GB is 0.0625 and passes, while 1 GB of 32 GB is 0.03125 and
        // fails.
        return pro > CHECK_AVAILABLE_PROPORTION;

    }

    /**
     * 检查SD卡可用空间占总空间的比例
     * @return 可用空间占比 eg. 0.03f 3%
     */
    public double getAvailableExternalMemoryProportion() {
        long total = getTotalExternalMemorySize();
        long available = getAvailableExternalMemorySize();
        // If either size is ERROR, the method returns ERROR instead of a ratio.
        if(total != ERROR && available != ERROR) {
            return  (double) available/ total;
        }

        return ERROR;
    }

    /**
     * 检查某一个路径的的可用空间
     * @param fPath 要检查的路径
     * @return 可用空间字节数
     */
    public long getAvailableSizeByPath(String fPath){
        // Unlike the ratio methods, this does not check whether storage is mounted; the path goes
        // straight to StatFs.
        StatFs statFs = new StatFs(fPath);
        long blockSize = statFs.getBlockSizeLong();
        long availableBCount = statFs.getAvailableBlocksLong();
        return availableBCount * blockSize;
    }

}

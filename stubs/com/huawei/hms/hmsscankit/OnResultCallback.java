// Stand-in for the scan kit's result callback (com.huawei.hms.hmsscankit.OnResultCallback).
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScanBase;

public interface OnResultCallback {
    void onResult(HmsScanBase[] result);
}

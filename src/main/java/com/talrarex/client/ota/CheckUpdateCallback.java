/*
 * Receives the result of an update check: the parsed version entry on success, or a call without
 * data on failure.
 */
package com.talrarex.client.ota;

import com.talrarex.client.ota.bean.JsonBeanList;

public interface CheckUpdateCallback {
    void checkUpdateSuccess(JsonBeanList.ListBean jsonBean);
    void checkUpdateFail();
}

/*
 * Callback pair for a read attempt: it either failed, or it succeeded and carries an RtcpResponse.
 */
package com.talrarex.client.rtcp.listener;

import com.talrarex.client.rtcp.status.model.RtcpResponse;

public interface OnRtcpReadListener {
    void readDataFail();

    void readDataSuccess(RtcpResponse response);
}

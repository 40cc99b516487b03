/*
 * Reacts to the system stopping screen projection: it clears the service's stored projection
 * first, then posts message 48 to the service.
 */
package com.talrarex.client.rtsp;

import android.media.projection.MediaProjection;

import com.blankj.utilcode.util.LogUtils;

class MediaProjectionCallback extends MediaProjection.Callback {
    final RtspService service;

    MediaProjectionCallback(RtspService service) {
        this.service = service;
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.w(RtspService.TAG, "zqm-MediaProjection callback onStop ======");
        RtspService.setMediaProjection(service, null);
        service.postMessage(48);
    }
}

/*
 * Asks a renderer for its current volume and reports the result to a Handler. A reading becomes
 * message 7, carrying the volume and the caller's isSetVolume value. A failure becomes message 16,
 * 15 or 17, chosen by the type code given at construction.
 */
package app.dlna.control;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.renderingcontrol.callback.GetVolume;

public class GetVolumeCallback extends GetVolume {
    private static final String tag = GetVolumeCallback.class.getSimpleName();
    private int failureCode;
    private Handler handler;
    /**
     * Sent back unchanged in every volume message; this class never reads it.
     */
    private int isSetVolume = 0;

    public GetVolumeCallback(Context context, Handler handler, int isSetVolume, Service service, int type) {
        super(service);
        this.handler = handler;
        this.isSetVolume = isSetVolume;
        this.failureCode = type;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
        // Any type other than 1, 2 or 3 sends nothing, so the caller gets no failure notice.
        if (this.failureCode == 1) {
            this.handler.sendEmptyMessage(16);
        } else if (this.failureCode == 2) {
            this.handler.sendEmptyMessage(15);
        } else if (this.failureCode == 3) {
            this.handler.sendEmptyMessage(17);
        }
    }

    @Override
    public void received(ActionInvocation actionInvocation, int currentVolume) {
        Log.e(tag, "getVolume = " + currentVolume);
        Message message = new Message();
        message.what = 7;
        Bundle bundle = new Bundle();
        // The volume is stored as a long, so the handler must read it with getLong; a reading of
        // 35 with isSetVolume 1 arrives as what 7, getVolume 35L, isSetVolume 1.
        bundle.putLong("getVolume", currentVolume);
        bundle.putInt("isSetVolume", this.isSetVolume);
        message.setData(bundle);
        this.handler.sendMessage(message);
    }
}

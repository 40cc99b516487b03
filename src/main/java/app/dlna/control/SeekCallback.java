/*
 * Asks a renderer to jump to a time position given as a string, and tells a Handler once the
 * renderer confirms the jump.
 */
package app.dlna.control;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.Seek;

/**
 * Seeks to relativeTimeTarget. Only success reaches the handler, as message 13, so a failed
 * seek never notifies the caller.
 */
public class SeekCallback extends Seek {
    private static final String tag = SeekCallback.class.getSimpleName();
    private Handler handler;

    public SeekCallback(Context context, Service service, String relativeTimeTarget, Handler handler) {
        // The target string goes to the base Seek action unchanged; this class does not parse or
        // check its format.
        super(service, relativeTimeTarget);
        this.handler = handler;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
        // The failure details are dropped; only a fixed line is logged.
        Log.e(tag, "failed");
    }

    @Override
    public void success(ActionInvocation actionInvocation) {
        super.success(actionInvocation);
        this.handler.sendEmptyMessage(13);
        Log.i(tag, "success");
    }
}

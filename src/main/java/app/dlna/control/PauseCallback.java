/*
 * Sends a pause command to a renderer and only logs the result; with no Handler, neither success
 * nor failure reaches any caller.
 */
package app.dlna.control;

import android.util.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.Pause;

public class PauseCallback extends Pause {
    private static final String tag = PauseCallback.class.getSimpleName();

    public PauseCallback(Service service) {
        super(service);
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
        // The failure details are dropped; only a fixed line is logged.
        Log.e(tag, "pause failed");
    }

    @Override
    public void success(ActionInvocation actionInvocation) {
        super.success(actionInvocation);
        Log.e(tag, "pause success");
    }
}

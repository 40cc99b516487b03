/*
 * Sets a renderer's volume to a given level and only logs the result; no Handler is involved, so
 * callers get no notice of success or failure.
 */
package app.dlna.control;

import android.util.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.renderingcontrol.callback.SetVolume;

public class SetVolumeCallback extends SetVolume {
    private static final String tag = SetVolumeCallback.class.getSimpleName();

    public SetVolumeCallback(Service service, long volume) {
        // The level goes to the base action unchanged; no range check is done here.
        super(service, volume);
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
        Log.e(tag, "set volume failed");
    }

    @Override
    public void success(ActionInvocation actionInvocation) {
        super.success(actionInvocation);
        Log.e(tag, "set volume success");
    }
}

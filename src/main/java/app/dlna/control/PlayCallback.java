/*
 * Sends a play command to a renderer and reports the result to a Handler: message 12 on success,
 * message 17 on failure.
 */
package app.dlna.control;

import android.os.Handler;
import android.util.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.Play;

public class PlayCallback extends Play {
    private static final String tag = PlayCallback.class.getSimpleName();
    private Handler handler;

    public PlayCallback(Service service, Handler handler) {
        super(service);
        this.handler = handler;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
        this.handler.sendEmptyMessage(17);
        Log.e(tag, "play failed");
    }

    @Override
    public void run() {
        // Only delegates, so the command runs exactly as it does in the base class.
        super.run();
    }

    @Override
    public void success(ActionInvocation actionInvocation) {
        super.success(actionInvocation);
        Log.e(tag, "play success");
        // The handler hears of success only after the base class has handled it.
        this.handler.sendEmptyMessage(12);
    }
}

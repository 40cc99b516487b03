/*
 * Loads a media URI and its metadata into a renderer's transport and, after a fixed wait, sends
 * message 3 to a Handler.
 */
package app.dlna.control;

import android.os.Handler;
import android.util.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;

/**
 * Sets the media URI and its metadata on the renderer. Failure is only logged and
 * sends no handler message.
 */
public class SetUriCallback extends SetAVTransportURI {
    private static final String tag = SetUriCallback.class.getCanonicalName();
    private Handler handler;

    public SetUriCallback(Service service, String uri, String metadata, Handler handler) {
        super(service, uri, metadata);
        this.handler = handler;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
        // The log text is fixed and carries none of the failure details.
        Log.d(tag, "type = 0");
    }

    @Override
    public void success(ActionInvocation actionInvocation) {
        super.success(actionInvocation);
        Log.d(tag, "success = 3");
        try {
            // Blocks the callback's thread for 2000 ms before message 3 is sent, so the handler
            // hears of success at least two seconds after the renderer confirmed it.
            Thread.sleep(2000);
            this.handler.sendEmptyMessage(3);
        } catch (Exception exception) {
            // If the sleep is interrupted, message 3 is never sent; the exception is only printed.
            exception.printStackTrace();
        }
    }
}

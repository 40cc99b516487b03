/*
 * Stops playback on a renderer and reports to a Handler. Success sends message 14 when rePlay is
 * true and message 2 otherwise. Failure is logged with its type code, then mapped to message 16,
 * 15 or 17 for types 1, 2 and 3.
 */
package app.dlna.control;

import android.os.Handler;
import android.util.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.Stop;

public class StopCallback extends Stop {
    private static final String tag = StopCallback.class.getSimpleName();
    private int failureCode;
    private Handler handler;
    /**
     * The constructor always replaces this false default with its own argument.
     */
    private Boolean rePlay = Boolean.valueOf(false);

    /**
     * rePlay must not be null, because success unboxes it with booleanValue. type maps failures as
     * in TransportStateCallback, and any other value is only logged.
     */
    public StopCallback(Service service, Handler handler, Boolean rePlay, int type) {
        super(service);
        this.handler = handler;
        this.rePlay = rePlay;
        this.failureCode = type;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
        StringBuilder sb = new StringBuilder();
        sb.append("type = ");
        sb.append(this.failureCode);
        Log.d(tag, sb.toString());
        // These are separate ifs rather than else-if, but the codes exclude one another, so at
        // most one message is sent.
        if (this.failureCode == 1) {
            this.handler.sendEmptyMessage(16);
        }
        if (this.failureCode == 2) {
            this.handler.sendEmptyMessage(15);
        }
        if (this.failureCode == 3) {
            this.handler.sendEmptyMessage(17);
        }
    }

    @Override
    public void success(ActionInvocation actionInvocation) {
        super.success(actionInvocation);
        StringBuilder sb = new StringBuilder();
        sb.append("isRePlay = ");
        // Appending the Boolean logs "isRePlay = true" or "isRePlay = false".
        sb.append(this.rePlay);
        Log.d(tag, sb.toString());
        if (this.rePlay.booleanValue()) {
            this.handler.sendEmptyMessage(14);
        } else {
            this.handler.sendEmptyMessage(2);
        }
    }
}

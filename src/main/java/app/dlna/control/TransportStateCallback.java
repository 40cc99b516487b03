/*
 * Reads a renderer's transport info. Unless it is asked only to fetch the state, it turns the
 * reply into one Handler message: 2 when stopped, paused or empty, 20 while playing, and 0 for a
 * CUSTOM status. Failures map type codes 1, 2 and 3 to messages 16, 15 and 17, as the stop
 * callback does.
 */
package app.dlna.control;

import android.os.Handler;
import android.util.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;

public class TransportStateCallback extends GetTransportInfo {
    private static String tag = TransportStateCallback.class.getSimpleName();
    private int failureCode;
    private Handler handler;
    /**
     * When true, the reply is only logged and no message is sent.
     */
    private boolean onlyGetState;

    public TransportStateCallback(Service service, Handler handler, boolean onlyGetState, int type) {
        super(service);
        this.handler = handler;
        this.onlyGetState = onlyGetState;
        this.failureCode = type;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
        // Any type other than 1, 2 or 3 sends nothing.
        if (this.failureCode == 1) {
            this.handler.sendEmptyMessage(16);
        } else if (this.failureCode == 2) {
            this.handler.sendEmptyMessage(15);
        } else if (this.failureCode == 3) {
            this.handler.sendEmptyMessage(17);
        }
    }

    @Override
    public void received(ActionInvocation actionInvocation, TransportInfo transportInfo) {
        Log.e(tag, String.valueOf(transportInfo.getCurrentTransportState()));
        Log.e(tag, String.valueOf(transportInfo.getCurrentTransportStatus()));
        StringBuilder sb = new StringBuilder();
        sb.append("isOnlyGetState = ");
        sb.append(Boolean.toString(this.onlyGetState));
        Log.e(tag, sb.toString());
        // State is tested before status, so a playing renderer with a CUSTOM status still gets
        // message 20.
        if (!this.onlyGetState) {
            // Any of these three states sends message 2 and ends the chain; playing sends 20.
            if (transportInfo.getCurrentTransportState() == TransportState.NO_MEDIA_PRESENT || transportInfo.getCurrentTransportState() == TransportState.STOPPED || transportInfo.getCurrentTransportState() == TransportState.PAUSED_PLAYBACK) {
                this.handler.sendEmptyMessage(2);
            } else if (transportInfo.getCurrentTransportState() == TransportState.PLAYING) {
                this.handler.sendEmptyMessage(20);
            } else if (transportInfo.getCurrentTransportStatus() == TransportStatus.CUSTOM) {
                // This branch is reached only when the state is not stopped, paused, empty or
                // playing, for example TRANSITIONING with a CUSTOM status; any other such state
                // with a non-CUSTOM status sends nothing.
                this.handler.sendEmptyMessage(0);
            } else if (transportInfo.getCurrentTransportState() == TransportState.NO_MEDIA_PRESENT) {
                this.handler.sendEmptyMessage(19);
            }
        }
    }
}

/*
 * Queries a renderer's connection manager for its protocol info and reduces the answer to a yes or
 * no for a Handler: message 1 when a reply arrives, message 0 on failure.
 */
package app.dlna.control;

import android.os.Handler;
import android.util.Log;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.connectionmanager.callback.GetProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;

public class ProtocolInfoCallback extends GetProtocolInfo {
    private static final String tag = ProtocolInfoCallback.class.getSimpleName();
    private Handler handler;

    public ProtocolInfoCallback(Service service, ControlPoint controlPoint, String deviceIp, Handler handler) {
        super(service,controlPoint);
        this.handler = handler;
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse response, String defaultMsg) {
        Log.e(tag, "GetProtocolInfo  failure");
        handler.sendEmptyMessage(0);
    }

    @Override
    public void received(ActionInvocation invocation, ProtocolInfos sinkProtocolInfos,
                         ProtocolInfos sourceProtocolInfos) {
        // The sink and source protocol lists are ignored, so the handler learns only that the
        // query succeeded, not which formats are supported.
        handler.sendEmptyMessage(1);
    }
}

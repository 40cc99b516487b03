/*
 * Mutes or unmutes a renderer. On success it tells a Handler which state was applied, through
 * message 23 with a boolean "mute" entry.
 */
package app.dlna.control;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.renderingcontrol.callback.SetMute;

public class SetMuteCallback extends SetMute {
    private static final String tag = SetMuteCallback.class.getSimpleName();
    private Handler handler;
    /**
     * Kept because the success callback gets only the invocation and must still report the
     * requested state.
     */
    private boolean mute;

    public SetMuteCallback(Service service, boolean mute, Handler handler) {
        super(service, mute);
        this.handler = handler;
        this.mute = mute;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
        Log.e(tag, "set mute failed");
    }

    @Override
    public void success(ActionInvocation actionInvocation) {
        // The base success handler is not called. The message is built from the stored flag, so
        // mute true arrives as what 23 with mute true.
        Log.e(tag, "set mute success");
        Message message = new Message();
        message.what = 23;
        Bundle bundle = new Bundle();
        bundle.putBoolean("mute", this.mute);
        message.setData(bundle);
        this.handler.sendMessage(message);
    }
}

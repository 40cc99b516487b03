/*
 * Plays media on a renderer by running UPnP actions through the control point, with each callback
 * reporting back to one main-thread handler by message number, which then chains the next step.
 * start asks ConnectionManager for protocol info, or skips that step when the renderer has no such
 * service; message 0 or 1 then sends the URI, message 3 clears the pending flag and plays, and
 * message 12 begins the polling loop. Volume changes first read the current level and then set a
 * clamped new one on message 7. uriPending, polling and volumeDirection carry state between the
 * public calls and those messages.
 */
package app.dlna.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.dlna.core.model.DeviceEntry;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.model.PositionInfo;

/**
 * Drives one renderer for one medium. start(): GetProtocolInfo, then SetAVTransportURI (message 3
 * two seconds later), then Play; once playing, the position is polled every second and broadcast as
 * "com.gardelia.dlna.action.play.update". type says what is played (1 image, 2 audio, 3 video) and
 * picks the failure message of the callbacks (16, 15, 17), broadcast as the play error actions.
 */
public class AVTransportController {
    private static final String TAG = AVTransportController.class.getSimpleName();
    /**
     * True while no playback screen is in front; position polling pauses meanwhile.
     */
    public static boolean released = false;
    private static final int VOLUME_STEP = 5;

    private final Context context;
    private final int type;
    private final AndroidUpnpService upnpService;
    private final Service avTransport;
    private final Service renderingControl;
    private final Service connectionManager;
    private String uri;
    private String metaData;
    private String mimeType = "";
    /**
     * True from the moment SetAVTransportURI is sent until message 3 arrives; play(String) defers
     * to that message while it is set.
     */
    private boolean uriPending;
    /**
     * Prevents a second poll loop, and tells a run that is already posted to stop rescheduling
     * itself.
     */
    private boolean polling;
    /**
     * The last direction given to adjustVolume, read when the volume reply arrives as message 7.
     */
    private int volumeDirection;

    /**
     * Bound to the main looper, so every callback message, whatever thread sends it, is handled on
     * the UI thread, and the poll loop runs there too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case 1:
                    // GetProtocolInfo answered (1) or failed (0): the URI goes out either way
                    setUri();
                    break;
                case 3:
                    // Cleared before playing, so later play(String) calls start playback directly.
                    uriPending = false;
                    play();
                    break;
                case 12:
                    // Repeated 12 messages are harmless; startPolling ignores them while a loop is
                    // running, and always for images.
                    startPolling();
                    break;
                case 7: {
                    Bundle data = msg.getData();
                    // Acts only on replies that carry isSetVolume 1, the flag adjustVolume passes
                    // to GetVolumeCallback.
                    if (data.getInt("isSetVolume") == 1) {
                        long volume = data.getLong("getVolume") + (volumeDirection == 1 ? VOLUME_STEP : -VOLUME_STEP);
                        // Clamped to 0..100; for example, a level of 98 raised by 5 gives 103,
                        // which becomes 100, and a level of 3 lowered gives -2, which becomes 0.
                        volume = Math.max(0, Math.min(100, volume));
                        execute(new SetVolumeCallback(renderingControl, volume));
                        // Mute follows the new level: it is on exactly when the level reached 0
                        // and off otherwise.
                        execute(new SetMuteCallback(renderingControl, volume == 0, handler));
                    }
                    break;
                }
                case 15:
                    context.sendBroadcast(new Intent("com.gardelia.dlna.action.audio.play.error"));
                    break;
                case 16:
                case 17:
                    context.sendBroadcast(new Intent("com.gardelia.dlna.action.video.play.error"));
                    break;
                case 23:
                    Log.d(TAG, "mute = " + msg.getData().getBoolean("mute"));
                    break;
                default:
                    break;
            }
        }
    };

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // After stopPolling clears the flag, a run that was already queued returns without
            // posting itself again, which ends the loop.
            if (!polling) {
                return;
            }
            // While released or disabled, no action is sent, but the loop keeps its one-second
            // rhythm so it resumes by itself.
            if (!released && PlaybackSettings.enabled) {
                execute(new GetPositionInfo(avTransport) {
                    @Override
                    public void received(ActionInvocation<?> invocation, PositionInfo positionInfo) {
                        Intent intent = new Intent("com.gardelia.dlna.action.play.update");
                        intent.putExtra("AbsTime", positionInfo.getAbsTime());
                        intent.putExtra("TrackDuration", positionInfo.getTrackDuration());
                        intent.putExtra("RelTime", positionInfo.getRelTime());
                        intent.putExtra("TrackURI", positionInfo.getTrackURI());
                        context.sendBroadcast(intent);
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        Log.e(TAG, "GetPositionInfo failed " + defaultMsg);
                    }
                });
                // Transport state is queried on every tick with the same handler and type, so its
                // results come back as messages.
                execute(new TransportStateCallback(avTransport, handler, true, type));
            }
            // Reposts itself for as long as polling is set; the first run is posted by
            // startPolling.
            handler.postDelayed(this, 1000);
        }
    };

    public AVTransportController(Context context, int type, DeviceEntry renderer, AndroidUpnpService upnpService,
                                 String uri, String metaData) {
        // Keeping the application context means the controller holds no reference to the calling
        // activity.
        this.context = context.getApplicationContext();
        this.type = type;
        this.upnpService = upnpService;
        this.uri = uri;
        this.metaData = metaData;
        // Each lookup can return null when the renderer lacks that service; only a missing
        // ConnectionManager is checked, in start.
        this.avTransport = renderer.getDevice().findService(new UDAServiceType("AVTransport"));
        this.renderingControl = renderer.getDevice().findService(new UDAServiceType("RenderingControl"));
        this.connectionManager = renderer.getDevice().findService(new UDAServiceType("ConnectionManager"));
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void start() {
        // Without a ConnectionManager the URI is sent straight away.
        if (connectionManager != null) {
            execute(new ProtocolInfoCallback(connectionManager, upnpService.getControlPoint(), null, handler));
        } else {
            setUri();
        }
    }

    private void setUri() {
        // Set before the request goes out, so a play(String) that arrives in the meantime waits
        // for message 3.
        uriPending = true;
        execute(new SetUriCallback(avTransport, uri, metaData, handler));
    }

    public void play() {
        execute(new PlayCallback(avTransport, handler));
    }

    /**
     * Plays what the last setAVTransportUri set, once the renderer has taken it.
     */
    public void play(String mimeType) {
        this.mimeType = mimeType;
        // While a URI is still being set, message 3 starts playback; playing now would come before
        // the renderer has the URI.
        if (!uriPending) {
            play();
        }
    }

    public void pause() {
        execute(new PauseCallback(avTransport));
    }

    public void resume() {
        play();
    }

    /**
     * time: "HH:MM:SS" from the start of the track.
     */
    public void seek(String time) {
        execute(new SeekCallback(context, avTransport, time, handler));
    }

    /**
     * direction 0 lowers, 1 raises the renderer's volume by one step.
     */
    public void adjustVolume(int direction) {
        volumeDirection = direction;
        execute(new GetVolumeCallback(context, handler, 1, renderingControl, type));
    }

    public void setAVTransportUri(String uri, String metaData) {
        this.uri = uri;
        this.metaData = metaData;
        setUri();
    }

    public void stop(boolean release) {
        // stop(true) also ends polling, while stop(false) leaves the loop running.
        if (release) {
            stopPolling();
        }
        execute(new StopCallback(avTransport, handler, false, type));
    }

    public void release(boolean stop) {
        // Polling always ends here; the flag only decides whether the renderer also gets a Stop.
        stopPolling();
        if (stop) {
            execute(new StopCallback(avTransport, handler, false, type));
        }
    }

    private void startPolling() {
        // Images (type 1) are never polled, and the flag keeps at most one loop alive.
        if (!polling && type != 1) {
            polling = true;
            handler.post(pollRunnable);
        }
    }

    private void stopPolling() {
        polling = false;
        // Clearing the flag and removing queued runs together covers both a pending post and a run
        // that is in progress.
        handler.removeCallbacks(pollRunnable);
    }

    private void execute(org.jupnp.controlpoint.ActionCallback callback) {
        // Without a UPnP service, or when the callback built no invocation, the action is dropped
        // silently.
        if (upnpService != null && callback.getActionInvocation() != null) {
            upnpService.getControlPoint().execute(callback);
        }
    }
}

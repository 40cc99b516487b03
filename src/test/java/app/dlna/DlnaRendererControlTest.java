/*
 * Runs a receiver's renderer on loopback and loads its device description straight from its HTTP
 * port instead of waiting for discovery. The controller then drives it against a temp file served
 * by the phone's LocalServer. Each step is checked by waiting for a matching line in the
 * receiver's log, and the main looper is idled between waits so the controller's handler work
 * runs. The finally block stops the server, the UPnP service and the renderer even when an
 * assertion fails.
 */
package app.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.constraintlayout.motion.widget.b;
import org.robolectric.RuntimeEnvironment;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.RetrieveRemoteDescriptors;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.util.MimeType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.dlna.control.AVTransportController;
import app.dlna.control.MetaDataBuilder;
import app.dlna.control.SetMuteCallback;
import app.dlna.control.TransportStateCallback;
import app.dlna.core.model.DeviceEntry;
import app.dlna.core.model.DlnaItem;
import app.dlna.core.server.ContentEntry;
import app.dlna.core.server.ContentRegistry;
import app.dlna.core.server.LocalServer;
import receiver.DlnaRenderer;
import receiver.Receiver;

/**
 * The renderer found by its description URL, then driven by the controller: SetAVTransportURI/Play make
 * the receiver fetch the file from the phone's server; pause, seek and volume reach it; the position
 * comes back as the play-update broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaRendererControlTest {
    @Test
    public void controllerPlaysLocalFileOnRenderer() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Receiver receiver = new Receiver("TestTV", 0, 0, 0);
        // a uuid of its own: renderers of other runs on this host answer the same loopback SSDP group
        String uuid = "renderer-" + UUID.randomUUID();
        DlnaRenderer renderer = new DlnaRenderer(receiver, 0, uuid);
        AndroidUpnpServiceImpl service = Robolectric.setupService(AndroidUpnpServiceImpl.class);
        // The binder returned by onBind is the AndroidUpnpService that gives access to the
        // registry and the control point.
        AndroidUpnpService upnp = (AndroidUpnpService) service.onBind(new Intent());
        LocalServer server = new LocalServer(app);
        try {
            // The port is read from getPort, so the description URL follows whatever port the
            // renderer bound.
            URL desc = new URL("http://127.0.0.1:" + renderer.getPort() + "/upnp/dev/" + uuid + "/desc");
            // Running the retrieval synchronously fetches and parses the description and adds the
            // device to the registry; the lookup below depends on this.
            new RetrieveRemoteDescriptors(upnp.get(), new RemoteDevice(new RemoteDeviceIdentity(
                    new UDN(uuid), 1800, desc, null, InetAddress.getLoopbackAddress()))).run();
            RemoteDevice device = upnp.getRegistry().getRemoteDevice(new UDN(uuid), true);
            // The entry's text is the renderer's friendly name, here the name given to the
            // Receiver.
            assertEquals("TestTV", new DeviceEntry(device).toString());

            File song = File.createTempFile("song", ".mp3");
            // The file holds 3000 zero bytes; this size must equal the Res size below and the byte
            // count in the expected fetch line.
            Files.write(song.toPath(), new byte[3000]);
            // The path's last segment is the id registered below, which the server uses to find
            // the file.
            String url = "http://" + server.getAddress() + "/audio-item-7";
            MusicTrack track = new MusicTrack("audio-item-7", "2", "Song", "Artist", "Album", new PersonWithRole("Artist", "Performer"),
                    new Res(new MimeType("audio", "mpeg", Collections.emptyMap()), 3000L, url));
            // Given as 0:3:20, the duration comes back from the renderer padded as 00:03:20.
            track.getFirstResource().setDuration("0:3:20");
            ContentRegistry.register("audio-item-7", new ContentEntry("audio-item-7", track, song.getPath()));

            List<String> updates = new ArrayList<>();
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast is recorded as RelTime/TrackDuration, for example
                    // 00:00:01/00:03:20.
                    updates.add(intent.getStringExtra("RelTime") + "/" + intent.getStringExtra("TrackDuration"));
                }
            }, new IntentFilter("com.gardelia.dlna.action.play.update"));

            AVTransportController controller = new AVTransportController(app, 2, new DeviceEntry(device), upnp,
                    b.withSsrc(url, "12345678"), new MetaDataBuilder().build(new DlnaItem(track, null)));
            controller.start();
            // HTTP 206 in the expected line shows that the receiver fetched with a byte range.
            assertNotNull(await(receiver, "DLNA fetched 3000 bytes (HTTP 206, audio/mpeg) from " + url + "?ssrc=12345678"));
            // Waits up to 30 passes of 100 ms (about 3 s) for the first play update. The text
            // "never" is not expected in the log, so each pass only idles the looper and waits.
            for (int i = 0; i < 30 && updates.isEmpty(); i++) {
                await(receiver, "never", 100);
            }
            // RelTime is 8 characters plus the slash, so substring(9) of 00:00:01/00:03:20 leaves
            // 00:03:20.
            assertEquals("00:03:20", updates.get(0).substring(9));

            // the playing state (message 20) and a mute (message 23) reach a handler as the renderer has them
            List<String> messages = new ArrayList<>();
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // getBoolean yields false when the message has no mute extra, so the state
                    // message shows as "20 false".
                    messages.add(msg.what + " " + msg.getData().getBoolean("mute"));
                }
            };
            Service avTransport = device.findService(new UDAServiceType("AVTransport"));
            // get() blocks until the action completes, but its handler messages stay queued on the
            // main looper until the idle below delivers them.
            upnp.getControlPoint().execute(new TransportStateCallback(avTransport, handler, false, 2)).get();
            upnp.getControlPoint().execute(new SetMuteCallback(device.findService(new UDAServiceType("RenderingControl")), true, handler)).get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("20 false", "23 true"), messages);

            controller.pause();
            assertNotNull(await(receiver, "DLNA Pause at"));
            controller.seek("00:01:00");
            assertNotNull(await(receiver, "DLNA Seek REL_TIME 00:01:00"));
            // One volume step up is expected to arrive at the receiver as SetVolume 55.
            controller.adjustVolume(1);
            assertNotNull(await(receiver, "DLNA SetVolume 55"));
            // release(true) is expected to send Stop to the renderer.
            controller.release(true);
            assertNotNull(await(receiver, "DLNA Stop"));
        } finally {
            server.stop();
            service.onDestroy();
            renderer.stop();
        }
    }

    private static String await(Receiver receiver, String text) throws InterruptedException {
        // Makes up to 80 tries of 100 ms, about 8 s, and returns the matching log line or null;
        // assertNotNull turns null into a failure.
        for (int i = 0; i < 80; i++) {
            String line = await(receiver, text, 100);
            if (line != null) {
                return line;
            }
        }
        return null;
    }

    /** Runs the main looper (the controller's handler) while waiting for the receiver's log. */
    private static String await(Receiver receiver, String text, long millis) throws InterruptedException {
        // Idles first, so messages the controller posted since the last call are handled before
        // blocking on the log.
        shadowOf(Looper.getMainLooper()).idle();
        return receiver.awaitLog(text, millis);
    }
}

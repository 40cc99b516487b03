// Stand-in for the receiver's DLNA media renderer: a jUPnP MediaRenderer (AVTransport, RenderingControl,
// ConnectionManager) whose description is at http://127.0.0.1:<port>/upnp/dev/<uuid>/desc. It keeps
// transport state, position, volume and mute, fetches what it is told to play from the phone and logs it.
package receiver;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlnaRenderer {
    static volatile DlnaRenderer current;
    private final Receiver receiver;
    private final String uuid;
    private final UpnpServiceImpl upnpService;
    private final int port;
    volatile String uri = "";
    volatile String metaData = "";
    volatile TransportState state = TransportState.NO_MEDIA_PRESENT;
    volatile int durationSeconds;
    private volatile long playStartedAt;
    private volatile int pausedAt;
    volatile int volume = 50;
    volatile boolean mute;

    /** port 0 = any free port; the port and uuid in use go into the OPTIONS reply (dlnaport, dlnauuid). */
    public DlnaRenderer(Receiver receiver, int port, String uuid) throws Exception {
        this.receiver = receiver;
        this.uuid = uuid;
        current = this;
        upnpService = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration(port));
        upnpService.startup();
        upnpService.getRegistry().addDevice(createDevice());
        this.port = upnpService.getRouter().getActiveStreamServers(null).get(0).getPort();
        receiver.optionHeaders.put("dlnaport", String.valueOf(getPort()));
        receiver.optionHeaders.put("dlnauuid", uuid);
        receiver.log("DLNA renderer at http://127.0.0.1:" + getPort() + "/upnp/dev/" + uuid + "/desc");
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        upnpService.shutdown();
    }

    @SuppressWarnings("unchecked")
    private LocalDevice createDevice() throws Exception {
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        LocalService<Transport> avTransport = binder.read(Transport.class);
        avTransport.setManager(new DefaultServiceManager<>(avTransport, Transport.class));
        LocalService<Rendering> rendering = binder.read(Rendering.class);
        rendering.setManager(new DefaultServiceManager<>(rendering, Rendering.class));
        LocalService<ConnectionManagerService> connection = binder.read(ConnectionManagerService.class);
        connection.setManager(new DefaultServiceManager<ConnectionManagerService>(connection, null) {
            @Override
            protected ConnectionManagerService createServiceInstance() {
                return new ConnectionManagerService(new ProtocolInfos(),
                        new ProtocolInfos("http-get:*:image/*:*,http-get:*:audio/*:*,http-get:*:video/*:*"));
            }
        });
        DeviceDetails details = new DeviceDetails(receiver.name,
                new ManufacturerDetails("Receiver stand-in"),
                new ModelDetails("Receiver", "DLNA renderer stand-in", "1", URI.create("http://www.cast-link.example")));
        return new LocalDevice(new DeviceIdentity(new UDN(uuid)), new UDADeviceType("MediaRenderer", 1), details,
                new LocalService[]{avTransport, rendering, connection});
    }

    /**
     * Position comes only from the wall clock since the last Play or Seek, capped at the duration
     * parsed from the metadata, because this stub decodes no media; a real renderer reports how
     * far playback has actually got.
     */
    int position() {
        int seconds = state == TransportState.PLAYING
                ? pausedAt + (int) ((System.currentTimeMillis() - playStartedAt) / 1000) : pausedAt;
        return durationSeconds > 0 ? Math.min(seconds, durationSeconds) : seconds;
    }

    static String time(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Fetches the start of what it is told to play from the phone and logs how much came back. */
    private void fetch(String uri) {
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) URI.create(uri).toURL().openConnection();
                c.setRequestProperty("Range", "bytes=0-");
                long n = 0;
                try (InputStream in = c.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int r = in.read(buffer); r > 0; r = in.read(buffer)) n += r;
                }
                receiver.log("DLNA fetched " + n + " bytes (HTTP " + c.getResponseCode() + ", "
                        + c.getContentType() + ") from " + uri);
            } catch (Exception e) {
                receiver.log("DLNA fetch failed " + uri + ": " + e);
            }
        }, "dlna-fetch").start();
    }

    public static class Transport extends AbstractAVTransportService {
        private final DlnaRenderer r = current;

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes id, String uri, String metaData) {
            r.uri = uri;
            r.metaData = metaData == null ? "" : metaData;
            Matcher m = Pattern.compile("duration=\"(\\d+):(\\d+):(\\d+)").matcher(r.metaData);
            r.durationSeconds = m.find() ? Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                    + Integer.parseInt(m.group(3)) : 0;
            r.pausedAt = 0;
            r.state = TransportState.STOPPED;
            r.receiver.log("DLNA SetAVTransportURI " + uri);
        }

        /**
         * A queued next URI is ignored in this stub, so nothing is played after the current item.
         */
        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String uri, String metaData) {
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
            return new MediaInfo(r.uri, r.metaData);
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
            return new TransportInfo(r.state);
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
            String relTime = time(r.position());
            return new PositionInfo(1, time(r.durationSeconds), r.metaData, r.uri, relTime, relTime, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes id) {
            r.pausedAt = 0;
            r.state = TransportState.STOPPED;
            r.receiver.log("DLNA Stop");
        }

        @Override
        public void play(UnsignedIntegerFourBytes id, String speed) {
            r.playStartedAt = System.currentTimeMillis();
            r.state = TransportState.PLAYING;
            r.receiver.log("DLNA Play " + r.uri);
            // Play does not render anything in this stub: it reads the resource over HTTP on
            // another thread and only logs the byte count.
            r.fetch(r.uri);
        }

        @Override
        public void pause(UnsignedIntegerFourBytes id) {
            r.pausedAt = r.position();
            r.state = TransportState.PAUSED_PLAYBACK;
            r.receiver.log("DLNA Pause at " + time(r.pausedAt));
        }

        /**
         * Record, next, previous, play mode and record quality are accepted but do nothing in this
         * stub.
         */
        @Override
        public void record(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void seek(UnsignedIntegerFourBytes id, String unit, String target) {
            String[] p = target.split(":");
            r.pausedAt = Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + (int) Double.parseDouble(p[2]);
            r.playStartedAt = System.currentTimeMillis();
            r.receiver.log("DLNA Seek " + unit + " " + target);
        }

        @Override
        public void next(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void previous(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes id, String mode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String mode) {
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
            return new TransportAction[]{TransportAction.Play, TransportAction.Pause, TransportAction.Stop, TransportAction.Seek};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{new UnsignedIntegerFourBytes(0)};
        }

        /**
         * No state is appended here, so LastChange events sent by this stub carry no transport
         * state; clients see changes only by asking with GetTransportInfo or GetPositionInfo.
         */
        @Override
        public void appendCurrentState(LastChange lc, UnsignedIntegerFourBytes id) {
        }
    }

    public static class Rendering extends AbstractAudioRenderingControl {
        private final DlnaRenderer r = current;

        @Override
        public boolean getMute(UnsignedIntegerFourBytes id, String channel) {
            return r.mute;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes id, String channel, boolean desiredMute) {
            r.mute = desiredMute;
            r.receiver.log("DLNA SetMute " + desiredMute);
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) {
            return new UnsignedIntegerTwoBytes(r.volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes desiredVolume) {
            r.volume = desiredVolume.getValue().intValue();
            r.receiver.log("DLNA SetVolume " + r.volume);
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{new UnsignedIntegerFourBytes(0)};
        }

        /**
         * Volume and mute changes are not appended to LastChange either, so they reach clients
         * only through GetVolume and GetMute.
         */
        @Override
        public void appendCurrentState(LastChange lc, UnsignedIntegerFourBytes id) {
        }
    }
}

/*
 * Builds the phone's MediaServer in two parts in the constructor: an HTTP server on the address
 * that routes toward the receiver, and a jUPnP LocalDevice exposing ContentDirectoryService.
 * serveFile answers every HTTP request, mapping a registered item id to that item's file and MIME
 * type and opening any other path directly as a file. getAddress gives the host:port that file
 * URLs must use, and stop shuts down only the HTTP side.
 */
package app.dlna.core.server;

import android.app.Application;
import android.os.Build;

import com.talrarex.client.constant.Constant;

import lib.net.http.server.HttpExchange;
import lib.net.http.server.HttpServer;
import lib.net.http.server.ServerImpl;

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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.UUID;

/**
 * The phone's own MediaServer: a local UPnP device whose ContentDirectory lists ContentRegistry, and
 * the HTTP server the renderer fetches the files from ("/video-item-N", "/audio-item-N" by id, any
 * other path as an absolute file path; byte ranges supported).
 */
public class LocalServer {
    private final HttpServer httpServer;
    private final String address;
    private final LocalDevice device;

    public LocalServer(Application application) throws Exception {
        InetAddress localAddress = localAddress();
        // Port 0 lets the system choose a free port; the port actually bound is read back once the
        // server has started.
        httpServer = new ServerImpl(new InetSocketAddress(localAddress, 0));
        httpServer.createContext("/", this::serveFile);
        httpServer.start();
        address = localAddress.getHostAddress() + ":" + httpServer.getAddress().getPort();

        LocalService<ContentDirectoryService> service = new AnnotationLocalServiceBinder().read(ContentDirectoryService.class);
        service.setManager(new DefaultServiceManager<>(service, ContentDirectoryService.class));
        DeviceDetails details = new DeviceDetails("GNaP MediaServer (" + Build.MODEL + ")",
                new ManufacturerDetails("GNaP"),
                new ModelDetails("GNaP MediaServer", "The phone's videos, music and images", "1"));
        // A name-based UUID built from the package name keeps the UDN the same across restarts, so
        // renderers see the same device each time.
        UDN udn = new UDN(UUID.nameUUIDFromBytes(("GNaP-MediaServer-" + application.getPackageName()).getBytes()));
        device = new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("MediaServer", 1), details, service);
    }

    /**
     * The address of this phone on the interface that reaches the receiver (no packet is sent to
     * find it); loopback while no receiver address is known.
     */
    private static InetAddress localAddress() {
        try (DatagramSocket socket = new DatagramSocket()) {
            // The port is arbitrary, because connecting a UDP socket only selects a route and a
            // local address.
            socket.connect(InetAddress.getByName(Constant.serverip), 9);
            InetAddress address = socket.getLocalAddress();
            // A wildcard address means no route was chosen, so the code falls back to loopback.
            if (!address.isAnyLocalAddress()) {
                return address;
            }
        } catch (Exception e) {
            // no route to the receiver
        }
        return InetAddress.getLoopbackAddress();
    }

    public LocalDevice getDevice() {
        return device;
    }

    /**
     * "ip:port" of the HTTP server, e.g. "192.168.1.20:40123".
     */
    public String getAddress() {
        return address;
    }

    public void stop() {
        httpServer.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String mimeType = null;
        // Dropping the leading slash turns "/video-item-3" into the registry id "video-item-3".
        ContentEntry entry = ContentRegistry.get(path.substring(1));
        if (entry != null && entry.getItem() != null) {
            path = entry.getPath();
            // Requires a registered item to have a first resource that carries protocol info.
            mimeType = entry.getItem().getFirstResource().getProtocolInfo().getContentFormat();
        }
        File file = new File(path);
        // Missing files and directories both get 404 with no body.
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (mimeType == null) {
            // Guessed from the file extension; if it stays null, no Content-Type header is sent.
            mimeType = URLConnection.guessContentTypeFromName(file.getName());
        }
        long length = file.length();
        long start = 0;
        // Defaults to the whole file: for 1000 bytes that is 0..999 with status 200; an empty file
        // gives end -1 and count 0.
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only one range is read, and a malformed number throws NumberFormatException out of
        // serveFile.
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", 2);
            if (bounds[0].isEmpty()) {
                // A suffix range such as "bytes=-100" on 1000 bytes gives 900..999; a suffix
                // longer than the file starts at 0.
                start = Math.max(0, length - Long.parseLong(bounds[1].trim()));
            } else {
                start = Long.parseLong(bounds[0].trim());
                if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                    // The end is clipped to the last byte: "bytes=500-5000" on 1000 bytes gives
                    // 500..999, and an open "bytes=500-" keeps 999.
                    end = Math.min(end, Long.parseLong(bounds[1].trim()));
                }
            }
            // A start past the end, such as "bytes=1200-" on 1000 bytes, or any range on an empty
            // file, gets 416 with the total length.
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (mimeType != null) {
            exchange.getResponseHeaders().set("Content-Type", mimeType);
        }
        long count = end - start + 1;
        // A length of -1 means no body, so an empty file gets 200 with nothing after the headers.
        exchange.sendResponseHeaders(code, count > 0 ? count : -1);
        if ("HEAD".equals(exchange.getRequestMethod()) || count <= 0) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                // Reads at most the remaining count, so the body stops exactly at end; hitting EOF
                // early also ends the loop.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }
}

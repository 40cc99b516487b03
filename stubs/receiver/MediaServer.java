// Stand-in for the receiver device (a TV/board running the receiving side): the media port (no decoding).
package receiver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The phone sends its 4-byte ssrc; the receiver answers "OK"; then frames follow: a 16-byte header
 * (byte 1 = type: 1 SPS/PPS, 2 H.264 key frame, 3 other frame, 5 AAC; bytes 12..15 = big-endian length)
 * and the payload. Frames are counted and logged. A link whose session did a request that has its own
 * {@link MediaLink} (registered in Receiver.mediaLinks under that request's method) is handed to it.
 */
public class MediaServer implements Runnable {
    /** Another use of the media port, e.g. the reverse cast stream toward the phone. */
    public interface MediaLink {
        void run(Socket socket, DataInputStream in, LrtspSession session) throws IOException;
    }

    private final Receiver receiver;
    public final ServerSocket server;
    /** Frames received per type, over all links. */
    public final Map<Integer, AtomicInteger> counts = new ConcurrentHashMap<>();
    final Set<Socket> links = ConcurrentHashMap.newKeySet();

    MediaServer(Receiver receiver, int port) throws IOException {
        this.receiver = receiver;
        this.server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> read(s), "media-link").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public int count(int type) {
        AtomicInteger c = counts.get(type);
        return c == null ? 0 : c.get();
    }

    private void read(Socket s) {
        links.add(s);
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int ssrc = in.readInt();
            LrtspSession session = receiver.sessionBySsrc(String.valueOf(ssrc));
            MediaLink other = session == null || session.mode == null ? null : receiver.mediaLinks.get(session.mode);
            if (other != null) {
                other.run(socket, in, session);
                return;
            }
            OutputStream out = socket.getOutputStream();
            out.write("OK".getBytes());
            out.flush();
            receiver.log("MEDIA link up, ssrc " + ssrc);
            byte[] header = new byte[16];
            while (true) {
                in.readFully(header);
                int type = header[1];
                int len = ((header[12] & 0xff) << 24) | ((header[13] & 0xff) << 16) | ((header[14] & 0xff) << 8) | (header[15] & 0xff);
                byte[] payload = new byte[len];
                in.readFully(payload);
                int n = counts.computeIfAbsent(type, k -> new AtomicInteger()).incrementAndGet();
                if (n == 1 || type == 1 || type == 2 || n % 100 == 0) {
                    receiver.log("MEDIA frame type " + type + " (" + name(type) + ") #" + n + ", " + len + " bytes" + nals(type, payload));
                }
            }
        } catch (IOException e) {
            receiver.log("MEDIA link closed; frames per type " + counts);
        } finally {
            links.remove(s);
        }
    }

    private static String name(int type) {
        switch (type) {
            case 1: return "SPS/PPS";
            case 2: return "H.264 key frame";
            case 3: return "H.264 frame";
            case 5: return "AAC";
            default: return "?";
        }
    }

    /** The H.264 NAL unit types in an Annex-B payload (7 SPS, 8 PPS, 5 IDR, 1 slice). */
    private static String nals(int type, byte[] p) {
        if (type != 1 && type != 2) return "";
        StringBuilder sb = new StringBuilder(", NAL");
        for (int i = 0; i + 3 < p.length; i++) {
            if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1) {
                sb.append(' ').append(p[i + 3] & 0x1f);
                i += 2;
            }
        }
        return sb.toString();
    }
}

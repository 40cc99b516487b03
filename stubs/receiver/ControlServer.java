// Stand-in for the receiver device (a TV/board running the receiving side): the control port, on which the phone
// sends touches, mouse moves, keys, text, app and volume requests, and the receiver sends touches back.
package receiver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * After the phone's 4-byte ssrc, messages by type byte: 0 touch [0][n][id][action][X u16][Y u16]..., 1 mouse (8),
 * 3 key (8), 4 get app list (8), 5 open app [5][L][package], 6 get volume (8), 7 set volume (8), 8 text
 * [8][L][0 x6][UTF-8]. Answers: [4][length u24][JSON app list], [6][volume][max]. Every message is logged and kept
 * in {@link #received}.
 */
public class ControlServer implements Runnable {
    /**
     * The app list sent to the phone is always these four fixed entries, each with a generated
     * one-colour 48x48 icon, in this stub, where a real receiver reports its own apps.
     */
    private static final String[][] APPS = {
            {"Browser", "org.receiver.browser", "3366CC"},
            {"Files", "org.receiver.files", "33AA55"},
            {"Whiteboard", "org.receiver.whiteboard", "EEAA22"},
            {"Settings", "org.receiver.settings", "888888"}};

    private final Receiver receiver;
    final ServerSocket server;
    private final List<OutputStream> links = new CopyOnWriteArrayList<>();
    /** Every message the phone sent, as it came (type byte first). */
    public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    public volatile int volume = 7, maxVolume = 15;

    ControlServer(Receiver receiver) {
        this.receiver = receiver;
        try {
            server = new ServerSocket(receiver.controlPort, 10, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        receiver.controlPort = server.getLocalPort();
    }

    ControlServer start() {
        new Thread(this, "control-accept").start();
        receiver.log("CONTROL listening on " + server.getLocalPort());
        return this;
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> read(s), "control-link").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket s) {
        OutputStream out = null;
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            receiver.log("CONTROL link up, ssrc " + in.readInt());
            links.add(out);
            while (true) {
                int type = in.readUnsignedByte();
                byte[] msg;
                if (type == 0) {
                    int n = in.readUnsignedByte();
                    msg = new byte[2 + 6 * n];
                    msg[1] = (byte) n;
                    in.readFully(msg, 2, 6 * n);
                } else if (type == 5) {
                    int len = in.readUnsignedByte();
                    msg = new byte[2 + len];
                    msg[1] = (byte) len;
                    in.readFully(msg, 2, len);
                } else {
                    msg = new byte[8];
                    in.readFully(msg, 1, 7);
                    if (type == 8) {
                        byte[] text = new byte[msg[1] & 0xff];
                        in.readFully(text);
                        byte[] all = new byte[8 + text.length];
                        System.arraycopy(msg, 0, all, 0, 8);
                        System.arraycopy(text, 0, all, 8, text.length);
                        msg = all;
                    }
                }
                msg[0] = (byte) type;
                received.add(msg);
                handle(msg, out);
            }
        } catch (IOException e) {
            receiver.log("CONTROL link closed");
        } finally {
            links.remove(out);
        }
    }

    private void handle(byte[] m, OutputStream out) throws IOException {
        switch (m[0]) {
            case 0:
                receiver.log("CONTROL touch id " + m[2] + " action " + m[3] + " at " + u16(m, 4) + "," + u16(m, 6) + " (of 65535)");
                break;
            case 1:
                receiver.log("CONTROL mouse type " + m[1] + " id " + m[2] + " action " + m[3] + " at " + u16(m, 4) + "," + u16(m, 6));
                break;
            case 3:
                // Keys, mouse moves, touches and text from the phone are only logged and queued in
                // this stub; nothing on the receiver reacts to them.
                receiver.log("CONTROL key " + (m[1] & 0xff));
                break;
            case 4:
                byte[] json = appList().getBytes(StandardCharsets.UTF_8);
                byte[] reply = new byte[4 + json.length];
                reply[0] = 4;
                reply[1] = (byte) (json.length >>> 16);
                reply[2] = (byte) (json.length >>> 8);
                reply[3] = (byte) json.length;
                System.arraycopy(json, 0, reply, 4, json.length);
                write(out, reply);
                receiver.log("CONTROL get app list -> " + APPS.length + " apps");
                break;
            case 5:
                // Opening an app only logs the package name here; nothing is launched.
                receiver.log("CONTROL open app " + new String(m, 2, m.length - 2, StandardCharsets.UTF_8));
                break;
            case 6:
                write(out, new byte[]{6, (byte) volume, (byte) maxVolume});
                receiver.log("CONTROL get volume -> " + volume + "/" + maxVolume);
                break;
            case 7:
                // Setting the volume only stores the number, which the next get-volume reply
                // echoes back; no audio level changes in this stub, and the value is not limited
                // to maxVolume.
                volume = m[1] & 0xff;
                receiver.log("CONTROL set volume " + volume);
                break;
            case 8:
                receiver.log("CONTROL text \"" + new String(m, 8, m.length - 8, StandardCharsets.UTF_8) + "\"");
                break;
            default:
                receiver.log("CONTROL unknown type " + m[0]);
        }
    }

    /** Sends a touch to the phones (action 0 down, 1 up, 2 move; x, y in 0..65535). */
    public void sendTouch(int action, int x, int y) throws IOException {
        byte[] m = {0, 1, 0, (byte) action, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y};
        for (OutputStream out : links) write(out, m);
        receiver.log("CONTROL touch to phone action " + action + " at " + x + "," + y);
    }

    /** Console: "touch down|move|up x y" or "tap x y" (x, y in 0..65535). */
    void command(String[] w) throws IOException {
        if (w[0].equals("tap") && w.length == 3) {
            sendTouch(0, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            sendTouch(1, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        } else if (w.length == 4) {
            sendTouch("down".equals(w[1]) ? 0 : "up".equals(w[1]) ? 1 : 2, Integer.parseInt(w[2]), Integer.parseInt(w[3]));
        } else {
            receiver.log("touch down|move|up x y, tap x y (0..65535)");
        }
    }

    private static void write(OutputStream out, byte[] m) throws IOException {
        synchronized (out) {
            out.write(m);
            out.flush();
        }
    }

    private static int u16(byte[] m, int off) {
        return ((m[off] & 0xff) << 8) | (m[off + 1] & 0xff);
    }

    private static String appList() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < APPS.length; i++) {
            if (i > 0) sb.append(',');
            sb.append("{\"name\":\"").append(APPS[i][0]).append("\",\"packageName\":\"").append(APPS[i][1])
                    .append("\",\"iconId\":").append(i).append(",\"icon\":\"")
                    .append(Base64.getEncoder().encodeToString(png(48, 48, Integer.parseInt(APPS[i][2], 16)))).append("\"}");
        }
        return sb.append(']').toString();
    }

    /** A one-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0;
            for (int x = 0; x < w; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        int zlen = deflater.deflate(buf);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, zlen));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int len = data.length;
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}

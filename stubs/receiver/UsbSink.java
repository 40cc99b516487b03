// Stand-in for the receiver attached over USB as the host of the phone's Android Open Accessory link (the display
// sink): reads the phone's messages (8-byte header: service u16, what u16, size u32, big-endian, then the content),
// answers the query (service 1, what 1) with "available" plus its width, height and density (service 2, what 1),
// and logs the video (what 2), audio (what 3) and stop (what 4) messages it gets.
package receiver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class UsbSink {
    public static final int SINK = 1;
    public static final int SOURCE = 2;

    private final DataInputStream in;
    private final DataOutputStream out;
    private final int width;
    private final int height;
    private final int dpi;
    private final ByteArrayOutputStream video = new ByteArrayOutputStream();
    public volatile int queries;
    public volatile int videoMessages;
    public volatile int audioMessages;
    public volatile int stops;
    public volatile int maxMessage;

    public UsbSink(InputStream in, OutputStream out, int width, int height, int dpi) {
        this.in = new DataInputStream(in);
        this.out = new DataOutputStream(out);
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    public void start() {
        Thread reader = new Thread(this::read, "UsbSink");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized byte[] video() {
        return video.toByteArray();
    }

    public void sendAvailable() throws IOException {
        ByteBuffer content = ByteBuffer.allocate(12).putInt(width).putInt(height).putInt(dpi);
        send(SOURCE, 1, content.array());
    }

    public void sendNotAvailable() throws IOException {
        send(SOURCE, 2, new byte[0]);
    }

    private synchronized void send(int service, int what, byte[] content) throws IOException {
        out.writeShort(service);
        out.writeShort(what);
        out.writeInt(content.length);
        out.write(content);
        out.flush();
    }

    private void read() {
        try {
            while (true) {
                int service = in.readUnsignedShort();
                int what = in.readUnsignedShort();
                int size = in.readInt();
                byte[] content = new byte[size];
                in.readFully(content);
                maxMessage = Math.max(maxMessage, 8 + size);
                if (service != SINK) {
                    log("message for service " + service + " what " + what + " (" + size + " bytes)");
                } else if (what == 1) {
                    ByteBuffer query = ByteBuffer.wrap(content);
                    log("query: screen " + query.getInt() + "x" + query.getInt() + " dpi " + query.getInt()
                            + ", answering available " + width + "x" + height + " dpi " + dpi);
                    queries++;
                    sendAvailable();
                } else if (what == 2) {
                    synchronized (this) {
                        video.write(content);
                    }
                    videoMessages++;
                    log("video " + size + " bytes");
                } else if (what == 3) {
                    audioMessages++;
                    log("audio " + size + " bytes");
                } else if (what == 4) {
                    stops++;
                    log("stop");
                } else {
                    log("unknown message " + what + " (" + size + " bytes)");
                }
            }
        } catch (IOException e) {
            log("link closed: " + e.getMessage());
        }
    }

    private static void log(String line) {
        System.out.println("[usb sink] " + line);
    }
}

// Stand-in for the receiver device (a TV/board running the receiving side): its screen sent to the phone
// (reverse cast) as H.264, made here as a tiny valid stream of uncompressed (I_PCM) key frames.
package receiver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * After the phone's ssrc, sends records of a 16-byte header (byte 1 = 2: H.264 video, bytes 12..15 = big-endian
 * payload length) and an Annex-B payload: SPS, PPS and one IDR picture, every {@link #intervalMillis} ms, a bar
 * moving across a grey screen. {@link #disconnect()} drops the links (the receiver leaving the reverse cast).
 */
public class ReverseStream implements MediaServer.MediaLink {
    public static final int WIDTH = 256, HEIGHT = 144;
    private static final byte[] START = {0, 0, 0, 1};

    private final Receiver receiver;
    private final List<Socket> links = new CopyOnWriteArrayList<>();
    /** Records sent over all links. */
    public final AtomicInteger sent = new AtomicInteger();
    public volatile long intervalMillis = 200;

    ReverseStream(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run(Socket socket, DataInputStream in, LrtspSession session) throws IOException {
        links.add(socket);
        receiver.log("REVERSE link up, ssrc " + session.ssrc + ": sending " + WIDTH + "x" + HEIGHT + " H.264");
        OutputStream out = socket.getOutputStream();
        try {
            for (int n = 0; ; n++) {
                byte[] payload = frame(n);
                byte[] header = new byte[16];
                header[1] = 2;
                for (int i = 0; i < 4; i++) {
                    header[4 + i] = (byte) (n >>> (24 - 8 * i));
                    header[12 + i] = (byte) (payload.length >>> (24 - 8 * i));
                }
                out.write(header);
                out.write(payload);
                out.flush();
                if (sent.incrementAndGet() % 50 == 1) receiver.log("REVERSE frame #" + (n + 1) + ", " + payload.length + " bytes");
                Thread.sleep(intervalMillis);
            }
        } catch (InterruptedException | IOException e) {
            receiver.log("REVERSE link closed after " + sent.get() + " frames");
        } finally {
            links.remove(socket);
        }
    }

    public void disconnect() {
        for (Socket s : links) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** SPS + PPS + IDR slice of I_PCM macroblocks, each with start codes. */
    static byte[] frame(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bits sps = new Bits();
        sps.u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                .ue(WIDTH / 16 - 1).ue(HEIGHT / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0).trailing();
        nal(out, 0x67, sps);
        Bits pps = new Bits();
        pps.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0)
                .u(1, 1).u(1, 0).u(1, 0).trailing();
        nal(out, 0x68, pps);
        Bits slice = new Bits();
        // first_mb 0, slice_type 7 (I), pps 0, frame_num 0, idr_pic_id, dec_ref_pic_marking, qp delta, no deblocking
        slice.ue(0).ue(7).ue(0).u(4, 0).ue(n & 1).u(1, 0).u(1, 0).se(0).ue(1);
        int mbCols = WIDTH / 16, bar = n % mbCols;
        for (int mb = 0; mb < mbCols * (HEIGHT / 16); mb++) {
            slice.ue(25).align();
            int luma = mb % mbCols == bar ? 220 : 96;
            for (int i = 0; i < 256; i++) slice.u(8, luma);
            for (int i = 0; i < 128; i++) slice.u(8, mb % mbCols == bar ? 200 : 128);
        }
        slice.trailing();
        nal(out, 0x65, slice);
        return out.toByteArray();
    }

    /** Start code, NAL header, then the RBSP with emulation-prevention bytes. */
    private static void nal(ByteArrayOutputStream out, int header, Bits rbsp) {
        out.write(START, 0, START.length);
        out.write(header);
        int zeros = 0;
        for (byte b : rbsp.bytes.toByteArray()) {
            if (zeros >= 2 && (b & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }

    /** MSB-first bit writer with Exp-Golomb codes. */
    static final class Bits {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current, count;

        Bits u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >>> i) & 1);
                if (++count == 8) {
                    bytes.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int v = value + 1, len = 32 - Integer.numberOfLeadingZeros(v);
            return u(len - 1, 0).u(len, v);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (count != 0) u(1, 0);
            return this;
        }

        Bits trailing() {
            return u(1, 1).align();
        }
    }
}

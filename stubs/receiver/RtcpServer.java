// Stand-in for the receiver device (a TV/board running the receiving side): the RTCP status link.
package receiver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The phone sends its 4-byte ssrc, then 14-byte status frames; the receiver sends 14-byte command frames back. */
public class RtcpServer implements Runnable {
    static final String[] RTSP = {"NOT_CONNECTED", "CONNECTED", "IS_CAST", "THE_CAST", "IS_CAST_PAUSE", "CAMERA"};
    private final Receiver receiver;
    public final ServerSocket server;
    final Map<Integer, Socket> links = new ConcurrentHashMap<>();
    /** The receiver's own state, sent with each command: screen (0/1 full), audio (0 mute, 1 open). */
    volatile int screen, audio = 1;
    /** The rtsp state the phone last reported, sent back unchanged with screen/audio commands. */
    volatile int phoneRtsp = 1;

    RtcpServer(Receiver receiver, int port) throws IOException {
        this.receiver = receiver;
        this.server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> read(s), "rtcp-link").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket s) {
        int ssrc = 0;
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ssrc = in.readInt();
            links.put(ssrc, socket);
            receiver.log("RTCP link up, ssrc " + ssrc);
            byte[] f = new byte[14];
            while (true) {
                in.readFully(f);
                int code = f[4], rtsp = f[5];
                phoneRtsp = rtsp;
                receiver.log("RTCP status from " + (((f[0] & 0xff) << 24) | ((f[1] & 0xff) << 16) | ((f[2] & 0xff) << 8) | (f[3] & 0xff))
                        + ": responseCode " + code + " rtsp " + (rtsp >= 0 && rtsp < RTSP.length ? RTSP[rtsp] : rtsp)
                        + " screen " + f[6] + " notes " + f[7] + " audio " + f[8] + " ppt " + f[9] + " dlna " + f[10]
                        + " volume " + (f[12] & 0xff));
            }
        } catch (IOException e) {
            receiver.log("RTCP link closed, ssrc " + ssrc);
        } finally {
            links.remove(ssrc);
        }
    }

    /** Sends one command frame (responseCode 1 = UPDATE) with the given rtsp state to every linked phone. */
    public void send(int rtsp) throws IOException {
        for (Map.Entry<Integer, Socket> e : links.entrySet()) {
            int ssrc = e.getKey();
            byte[] f = {(byte) (ssrc >>> 24), (byte) (ssrc >>> 16), (byte) (ssrc >>> 8), (byte) ssrc,
                    1, (byte) rtsp, (byte) screen, 0, (byte) audio, 0, 0, 0, 0x0D, 0x0A};
            OutputStream out = e.getValue().getOutputStream();
            synchronized (out) {
                out.write(f);
                out.flush();
            }
            receiver.log("RTCP command to " + ssrc + ": rtsp " + RTSP[rtsp] + " screen " + screen + " audio " + audio);
        }
        if (links.isEmpty()) receiver.log("RTCP: no phone linked");
    }
}

// Stand-in for the receiver's discovery responder: answers the phone's multicast probe on the loopback interface.
package receiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

/**
 * Joins the phone's discovery group (-Ddiscovery.group, default 224.0.0.251) on port 15353, on the loopback interface
 * only. A probe "&lt;prefix&gt;_Client" is answered to the group with
 * "&lt;prefix&gt;_Server_&lt;ip&gt;;&lt;display&gt;\n&lt;device id&gt;\n&lt;share code&gt;;&lt;type&gt;", the name lines
 * the phone's list reads. The share code is the receiver's required code, else its address as an 8-letter code.
 */
public class Discovery implements Runnable {
    public static final int PORT = 15353;
    private final Receiver receiver;
    private final MulticastSocket socket;
    private final InetAddress group;
    /** The second name line; the phone's list replaces an entry with the same id. */
    public volatile String deviceId;

    public Discovery(Receiver receiver) throws IOException {
        this.receiver = receiver;
        this.deviceId = "receiver-" + receiver.rtspPort();
        group = InetAddress.getByName(System.getProperty("discovery.group", "224.0.0.251"));
        socket = new MulticastSocket(PORT);
        socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
        socket.joinGroup(group);
    }

    public Discovery start() {
        new Thread(this, "discovery").start();
        receiver.log("discovery on " + group.getHostAddress() + ":" + PORT + " (loopback)");
        return this;
    }

    public void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                int end = msg.indexOf("_Client");
                if (end < 0) continue;
                String ip = InetAddress.getLoopbackAddress().getHostAddress();
                String code = receiver.code != null ? receiver.code : letterCode(ip);
                String reply = msg.substring(0, end) + "_Server_" + ip + ";" + receiver.name + "\n" + deviceId + "\n"
                        + code + ";receiver";
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(out, out.length, group, PORT));
                receiver.log("discovery probe from " + p.getAddress().getHostAddress() + " answered");
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The address as 8 base-25 letters 'A'..'Y', least significant first (what the phone decodes). */
    static String letterCode(String ip) {
        long value = 0;
        for (String part : ip.split("\\.")) value = value * 256 + Integer.parseInt(part);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append((char) ('A' + value % 25));
            value /= 25;
        }
        return sb.toString();
    }
}

// Stand-in for the receiver device (a TV/board running the receiving side of the cast), run as a plain program.
package receiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The receiver on loopback: the LRTSP control port, the RTCP status port and the media port. It logs what the
 * phone sends and takes the receiver's commands on its console (see {@link #command}).
 * <p>
 * Another part of the receiver adds an LRTSP method with one line in the constructor:
 * {@code register("FILE_ANNOUNCE", new FileHandlers.Announce());} — its name is then listed in the OPTIONS
 * reply's Public header. Extra OPTIONS reply headers go in {@link #optionHeaders}; another use of the media
 * port goes in {@link #mediaLinks}, keyed by the request that set it up (e.g. "DESCRIBE").
 */
public class Receiver {
    /** The phone's Constant.PORT_RTSP. */
    public static final int PORT_RTSP = 38765;

    public final String name;
    final Map<String, LrtspHandler> handlers = new ConcurrentHashMap<>();
    private final List<String> methods = new CopyOnWriteArrayList<>();
    public final Map<String, String> optionHeaders = new ConcurrentHashMap<>();
    public final Map<String, MediaServer.MediaLink> mediaLinks = new ConcurrentHashMap<>();
    final List<LrtspSession> sessions = new CopyOnWriteArrayList<>();
    private final List<String> logLines = new ArrayList<>();
    private final ServerSocket lrtsp;
    public final RtcpServer rtcp;
    public final MediaServer media;
    /** FILE_* requests and the FTP server they announce. */
    public final FileHandlers files;
    public ControlServer control;
    /** The touch/control port named in Transport (its server belongs to the remote-control part). */
    public volatile int controlPort;
    /** Receiver settings: a required share code (406), refusing phones (401), a moderator lock. */
    public volatile String code;
    public volatile boolean refuse, moderator;

    /** Port 0 = any free port; the ports in use are announced in Transport. */
    public Receiver(String name, int rtspPort, int mediaPort, int rtcpPort) throws IOException {
        this.name = name;
        InetAddress lo = InetAddress.getLoopbackAddress();
        lrtsp = new ServerSocket(rtspPort, 10, lo);
        media = new MediaServer(this, mediaPort);
        rtcp = new RtcpServer(this, rtcpPort);
        CastHandlers.register(this);
        files = FileHandlers.register(this);
        ReverseHandlers.register(this);
    }

    public void register(String method, LrtspHandler handler) {
        handlers.put(method, handler);
        if (!methods.contains(method)) methods.add(method);
    }

    public Receiver start() {
        control = new ControlServer(this).start();
        new Thread(media, "media-accept").start();
        new Thread(rtcp, "rtcp-accept").start();
        new Thread(() -> {
            while (!lrtsp.isClosed()) {
                try {
                    Socket s = lrtsp.accept();
                    LrtspSession session = new LrtspSession(this, s);
                    sessions.add(session);
                    log("LRTSP link from " + s.getRemoteSocketAddress());
                    new Thread(session, "lrtsp-link").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "lrtsp-accept").start();
        log(name + " listening: LRTSP " + rtspPort() + ", media " + media.server.getLocalPort()
                + ", RTCP " + rtcp.server.getLocalPort());
        return this;
    }

    public void stop() {
        try {
            lrtsp.close();
            media.server.close();
            rtcp.server.close();
            if (control != null) control.server.close();
        } catch (IOException ignored) {
        }
        for (LrtspSession s : sessions) s.close();
        files.stop();
        for (Socket s : media.links) close(s);
        for (Socket s : rtcp.links.values()) close(s);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    public int rtspPort() {
        return lrtsp.getLocalPort();
    }

    String transport() {
        return "rtp_port=" + media.server.getLocalPort() + ";rtcp_port=" + rtcp.server.getLocalPort()
                + ";control_port=" + controlPort;
    }

    String publicMethods() {
        return String.join(",", methods);
    }

    int showCount() {
        int n = 0;
        for (LrtspSession s : sessions) if (s.playing) n++;
        return n;
    }

    LrtspSession castingSessionOtherThan(String uuid) {
        for (LrtspSession s : sessions) if (s.playing && s.uuid != null && !s.uuid.equals(uuid)) return s;
        return null;
    }

    public LrtspSession sessionBySsrc(String ssrc) {
        for (LrtspSession s : sessions) if (ssrc.equals(s.ssrc)) return s;
        return null;
    }

    void sessionClosed(LrtspSession s) {
        sessions.remove(s);
    }

    public void log(String line) {
        synchronized (logLines) {
            logLines.add(line);
            logLines.notifyAll();
        }
        System.out.println("[receiver] " + line);
    }

    /** Waits until a log line contains the text; returns that line or null. */
    public String awaitLog(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (logLines) {
            while (true) {
                for (String l : logLines) if (l.contains(text)) return l;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                logLines.wait(left);
            }
        }
    }

    /**
     * The receiver's console: start | pause | resume | stop | reverse | disconnect (RTCP commands),
     * full | normal (full screen), mute | unmute (audio), moderator on|off, grant | deny (moderator answers),
     * code [c] (share code), refuse on|off, help.
     */
    public void command(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        String arg = w.length > 1 ? w[1] : null;
        switch (w[0]) {
            case "start": case "resume": rtcp.send(2); break;
            case "pause": rtcp.send(4); break;
            case "stop": rtcp.send(1); break;
            case "reverse": rtcp.send(3); break;
            case "disconnect": rtcp.send(0); break;
            case "full": rtcp.screen = 1; rtcp.send(rtcp.phoneRtsp); break;
            case "normal": rtcp.screen = 0; rtcp.send(rtcp.phoneRtsp); break;
            case "mute": rtcp.audio = 0; rtcp.send(rtcp.phoneRtsp); break;
            case "unmute": rtcp.audio = 1; rtcp.send(rtcp.phoneRtsp); break;
            case "moderator": moderator = "on".equals(arg); log("moderator " + moderator); break;
            case "grant": case "deny":
                for (LrtspSession s : sessions) {
                    s.push("SET_PARAMETER lrtsp://" + s.socket.getLocalAddress().getHostAddress() + " LRTSP/2.0 \r\ncontrolType:"
                            + ("grant".equals(w[0]) ? 1 : 5) + "\r\n");
                }
                log("moderator " + w[0] + " sent");
                break;
            case "code": code = arg; log("share code " + code); break;
            case "touch": case "tap": control.command(w); break;
            case "refuse": refuse = "on".equals(arg); log("refuse " + refuse); break;
            default: log("commands: start pause resume stop reverse disconnect full normal mute unmute"
                    + " moderator on|off grant deny code [c] refuse on|off");
        }
    }

    /** Arguments: [name] [rtspPort] [mediaPort] [rtcpPort] [controlPort]; then commands are read from standard input. */
    public static void main(String[] args) throws IOException {
        String name = args.length > 0 ? args[0] : "Receiver";
        int rtsp = args.length > 1 ? Integer.parseInt(args[1]) : PORT_RTSP;
        int tcp = args.length > 2 ? Integer.parseInt(args[2]) : rtsp + 1;
        int rtcpPort = args.length > 3 ? Integer.parseInt(args[3]) : rtsp + 2;
        Receiver r = new Receiver(name, rtsp, tcp, rtcpPort);
        r.controlPort = args.length > 4 ? Integer.parseInt(args[4]) : rtsp + 3;
        try { new DlnaRenderer(r, 0, java.util.UUID.randomUUID().toString()); } catch (Throwable e) { r.log("DLNA renderer not started: " + e); }
        r.start();
        new Discovery(r).start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            if (!line.trim().isEmpty()) r.command(line);
        }
    }
}

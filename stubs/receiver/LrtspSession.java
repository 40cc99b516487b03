// Stand-in for the receiver device (a TV/board running the receiving side): one phone's LRTSP control link.
package receiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the phone's requests, hands each to the handler registered for its method, writes each reply in one write. */
public class LrtspSession implements Runnable {
    private static final Pattern REQUEST_LINE = Pattern.compile("[A-Z_]+ lrtsp://\\S* LRTSP/2\\.0");

    public final Receiver receiver;
    final Socket socket;
    private final OutputStream out;
    /** Values the phone sent or the receiver gave it. */
    public volatile String ssrc, uuid, model, session;
    /** The last ANNOUNCE-type request (ANNOUNCE, DESCRIBE, CAMERA_ANNOUNCE, ...): what the media link carries. */
    public volatile String mode;
    public volatile boolean playing;
    public volatile int width, height, audioOn;

    LrtspSession(Receiver receiver, Socket socket) throws IOException {
        this.receiver = receiver;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    /** Pushes a receiver-initiated message (e.g. SET_PARAMETER) in one write. */
    public synchronized void push(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public void run() {
        StringBuilder pending = new StringBuilder();
        byte[] buf = new byte[8192];
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                pending.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                // Every request ends with "\r\n\r" (SETUP/PLAY with "\r\n\r\n\r"); one read may hold several.
                if (pending.toString().endsWith("\r\n\r") && in.available() == 0) {
                    handleAll(pending.toString());
                    pending.setLength(0);
                }
            }
        } catch (IOException e) {
            receiver.log("LRTSP link error: " + e.getMessage());
        }
        receiver.log("LRTSP link closed (ssrc " + ssrc + ")");
        receiver.sessionClosed(this);
    }

    private void handleAll(String data) throws IOException {
        Matcher m = REQUEST_LINE.matcher(data);
        int start = m.find() ? m.start() : -1;
        while (start >= 0) {
            int end = m.find() ? m.start() : -1;
            handle(new LrtspRequest(end < 0 ? data.substring(start) : data.substring(start, end)));
            start = end;
        }
    }

    private void handle(LrtspRequest request) throws IOException {
        receiver.log("LRTSP " + request.method + " " + request.headers);
        LrtspHandler handler = receiver.handlers.get(request.method);
        LrtspReply reply;
        try {
            reply = handler == null ? new LrtspReply(405, "Method_Not_Allowed") : handler.handle(request, this);
        } catch (Exception e) {
            receiver.log("LRTSP " + request.method + " failed: " + e);
            reply = new LrtspReply(500, "Internal_Error");
        }
        if (reply != null) {
            push(reply.wire(request.header("cseq")));
            receiver.log("LRTSP reply " + reply.code + " to " + request.method + " " + reply.headers);
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}

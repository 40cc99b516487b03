// Stand-in for the receiver device (a TV/board running the receiving side): the LRTSP methods of reverse casting
// (DESCRIBE: the receiver's screen to the phone) and of remote control (TOUCH_ANNOUNCE).
package receiver;

/** Registers DESCRIBE and TOUCH_ANNOUNCE and the reverse stream on the media port. */
public final class ReverseHandlers {
    private ReverseHandlers() {
    }

    static void register(Receiver r) {
        r.register("DESCRIBE", ReverseHandlers::announce);
        r.register("TOUCH_ANNOUNCE", ReverseHandlers::announce);
        r.mediaLinks.put("DESCRIBE", new ReverseStream(r));
    }

    /** Marks what the session's links carry and tells the phone the receiver's screen size. */
    static LrtspReply announce(LrtspRequest q, LrtspSession s) {
        s.mode = q.method;
        s.receiver.log(q.method + ": phone " + s.model + " (ssrc " + s.ssrc + ")");
        return LrtspReply.ok().header("width=integer", ReverseStream.WIDTH).header("height=integer", ReverseStream.HEIGHT);
    }
}

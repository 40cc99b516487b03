// Stand-in for the receiver device (a TV/board running the receiving side): the LRTSP methods of screen mirroring.
package receiver;

import java.util.Random;

/** OPTIONS, ACTIVE, ANNOUNCE/CAMERA_ANNOUNCE, SETUP, PLAY, TEARDOWN, BYE, MODERATOR_CONTROL. */
public final class CastHandlers {
    private CastHandlers() {
    }

    static void register(Receiver r) {
        r.register("OPTIONS", CastHandlers::options);
        r.register("ACTIVE", (q, s) -> LrtspReply.ok().header("Connection", "ACTIVE")
                .header("ShowCount", r.showCount()).header("TvCount", r.tvCount));
        r.register("ANNOUNCE", CastHandlers::announce);
        r.register("CAMERA_ANNOUNCE", CastHandlers::announce);
        r.register("SETUP", (q, s) -> {
            if (s.session == null) s.session = Integer.toHexString(new Random().nextInt() & 0x7fffffff);
            return LrtspReply.ok().header("Session", s.session).header("Transport", r.transport());
        });
        r.register("PLAY", (q, s) -> {
            s.playing = true;
            r.log("PLAY: " + s.model + " casts (" + s.mode + ")");
            return LrtspReply.ok();
        });
        r.register("BYE", (q, s) -> {
            s.playing = false;
            r.log("BYE: " + s.model + " stopped casting");
            return LrtspReply.ok();
        });
        r.register("TEARDOWN", (q, s) -> {
            s.playing = false;
            s.session = null;
            r.log("TEARDOWN: " + s.model + " disconnects");
            return LrtspReply.ok().header("Connection", "Close");
        });
        r.register("MODERATOR_CONTROL", CastHandlers::moderatorControl);
    }

    /** Checks the share code (406), the refuse switch (401) and a second phone while one casts (501). */
    static LrtspReply options(LrtspRequest q, LrtspSession s) {
        Receiver r = s.receiver;
        if (r.code != null && !r.code.equals(q.header("Code"))) return new LrtspReply(406, "Code_Not_Acceptable");
        if (r.refuse) return new LrtspReply(401, "Unauthorized");
        if (r.castingSessionOtherThan(q.header("uuid")) != null) return new LrtspReply(501, "Busy");
        s.ssrc = q.header("SSRC") != null && !q.header("SSRC").isEmpty() ? q.header("SSRC")
                : String.valueOf(10000000 + new Random().nextInt(90000000));
        s.uuid = q.header("uuid");
        s.model = q.header("Model");
        r.log("OPTIONS: phone " + s.model + " (" + q.header("Os") + ", uuid " + s.uuid + ") connected, ssrc " + s.ssrc);
        LrtspReply reply = LrtspReply.ok().header("SSRC", s.ssrc).header("Public", r.publicMethods())
                .header("Device", r.name).header("Transport", r.transport()).header("Orientation", "landscape");
        reply.headers.putAll(r.optionHeaders);
        return reply;
    }

    static LrtspReply announce(LrtspRequest q, LrtspSession s) {
        s.mode = q.method;
        s.width = q.intHeader("Width=integer", 0);
        s.height = q.intHeader("Height=integer", 0);
        s.audioOn = q.intHeader("AudioOn=integer", 0);
        s.receiver.log(q.method + ": " + s.width + "x" + s.height + " audio " + s.audioOn);
        return LrtspReply.ok();
    }

    /** Without a moderator every request is granted (1); with one the phone is asked to request (2) and the
     *  request waits (3) until "grant" (1) or "deny" (5) is typed on the receiver's console. */
    static LrtspReply moderatorControl(LrtspRequest q, LrtspSession s) {
        int status = q.intHeader("controlstatus", 0);
        int answer = !s.receiver.moderator ? 1 : status == 0 ? 2 : 3;
        s.receiver.log("MODERATOR_CONTROL: type " + q.header("controlType") + " status " + status + " -> controlType " + answer);
        return LrtspReply.ok().header("controlType", answer);
    }
}

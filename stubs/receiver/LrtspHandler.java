// Stand-in for the receiver device (a TV/board running the receiving side): one LRTSP request handler.
package receiver;

/** Answers one LRTSP request method; returns the reply, or null to send none. */
public interface LrtspHandler {
    LrtspReply handle(LrtspRequest request, LrtspSession session) throws Exception;
}

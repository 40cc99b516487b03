// Stand-in for the receiver device (a TV/board running the receiving side): one LRTSP reply.
package receiver;

import java.util.LinkedHashMap;
import java.util.Map;

/** "LRTSP/2.0 code text" plus "Key:Value" lines: no space after the colon, the phone does not trim values. */
public class LrtspReply {
    public final int code;
    public final String text;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public LrtspReply(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public static LrtspReply ok() {
        return new LrtspReply(200, "OK");
    }

    public LrtspReply header(String key, Object value) {
        headers.put(key, String.valueOf(value));
        return this;
    }

    public String wire(String cseq) {
        StringBuilder sb = new StringBuilder("LRTSP/2.0 " + code + " " + text + "\r\n");
        if (cseq != null) sb.append("Cseq:").append(cseq).append("\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            sb.append(e.getKey()).append(':').append(e.getValue()).append("\r\n");
        }
        return sb.append("\r\n").toString();
    }
}

// Stand-in for the receiver device (a TV/board running the receiving side): one parsed LRTSP request.
package receiver;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** "METHOD lrtsp://ip LRTSP/2.0" plus "Key: value" / "Key=value" lines (keys lower-cased, values trimmed). */
public class LrtspRequest {
    public final String method;
    public final Map<String, String> headers = new LinkedHashMap<>();

    LrtspRequest(String text) {
        String[] lines = text.split("\r\n");
        String[] first = lines[0].trim().split(" ");
        this.method = first[0];
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            int sep = line.indexOf(':');
            if (sep < 0) sep = line.indexOf('=');
            if (sep > 0) headers.put(line.substring(0, sep).trim().toLowerCase(Locale.US), line.substring(sep + 1).trim());
        }
    }

    public String header(String key) {
        return headers.get(key.toLowerCase(Locale.US));
    }

    public int intHeader(String key, int def) {
        try {
            return Integer.parseInt(header(key));
        } catch (Exception e) {
            return def;
        }
    }
}

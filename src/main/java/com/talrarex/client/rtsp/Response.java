/*
 * Turns CRLF-separated LRTSP message text into a Response that holds a status code, a header map
 * with lowercase keys and a few typed fields. parseResponse is the entry point. If the first line
 * matches the "LRTSP/2.0 status target" pattern, it reads each header with a regex and copies
 * known keys into instance fields and into global Constant settings: orientation, cast size, DLNA
 * state and ports. Otherwise it hands the whole text to parseRequest, which splits lines at a
 * colon or equals sign and posts any numeric controltype to the default EventBus. Helper methods
 * turn bad numbers into null and keep ports within 0–65535.
 */
package com.talrarex.client.rtsp;

import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.constant.Constant;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simple.eventbus.EventBus;

public class Response {

    private static final String TAG = Response.class.getSimpleName();

    /**
     * Matches the LRTSP status line
     */
    public final static Pattern regexMethod = Pattern.compile("LRTSP/2.0 (\\w+) (\\S+)", Pattern.CASE_INSENSITIVE);


    /**
     * Captures the method and URI of a request line; the pattern expects a space after the version
     * text.
     */
    public final static Pattern regexRequestMethod = Pattern.compile("(\\w+) (\\S+) LRTSP/2.0 ", Pattern.CASE_INSENSITIVE);

    /**
     * Parse a RTSP header
     */
    public final static Pattern regexHeader = Pattern.compile("(\\S+):(.+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Used for header lines that have no colon; the greedy first group splits at the last '=' that
     * still leaves a non-empty value.
     */
    public final static Pattern regexEqualsHeader = Pattern.compile("(\\S+)=(.+)",
            Pattern.CASE_INSENSITIVE);


    /**
     * Status codes are kept as strings because they are compared with group 1 of regexMethod, not
     * parsed as numbers.
     */
    public static final String STATUS_OK = "200";
    public static final String STATUS_BAD_REQUEST = "400";
    public static final String STATUS_UNAUTHORIZED = "401";
    public static final String STATUS_NOT_FOUND = "404";
    public static final String STATUS_CODE_UNAVAILABLE = "406";
    public static final String STATUS_INTERNAL_BUSY_ERROR = "501";
    public static final String STATUS_INTERNAL_SERVER_ERROR = "500";

    public static final String STATUS_SET_PARAMETER = "SET_PARAMETER\r\n";
    public static final String STATUS_DESCRIBE = "SET_PARAMETER\r\n";
    public static final String STATUS_ACTIVE = "ACTIVE\r\n";

    /**
     * 服务器返回码，200，404等
     */
    public String status = STATUS_OK;

    /**
     * LRTSP协议版本号
     */
    public String lrtspVersion = "2.0";

    /**
     * The response header
     */
    public HashMap<String, String> headers = new HashMap<String, String>();

    /**
     * These fields are filled only by parseResponse from headers of the same name; the int counts
     * stay 0 when the header is missing or not a number.
     */
    public String transport;
    public int connectCount;
    public String connection;
    public String device;
    public String orientation;
    public String aeskey;
    public String session;
    public String ssrc;
    public String command;
    public int tvcount;
    public int showCount;

    /**
     * Parse request string
     */

    public static Response parseRequest(String request) {
        // A Response built here keeps the default status "200" and a null command, because only
        // the header map is filled.
        Response response = new Response();
        LogUtils.e(TAG, "parseRequest ");
        String[] tokens = request.split("\r\n");
        // Starts at index 1 so the first line, which is not a header, is skipped.
        for (int line = 1; line < tokens.length; line++) {
            // Splits at ':' when the line has one, and at '=' only when it has none, so
            // "ControlType=3" gives key "controltype" and value "3".
            String separator = ":";
            if (!tokens[line].contains(separator)) {
                separator = "=";
            }
            int sep = tokens[line].indexOf(separator);
            if (sep != -1) {
                // Both key and value are trimmed and lowercased, and a repeated key keeps its last
                // value.
                response.headers.put(
                        tokens[line].substring(0, sep).trim().toLowerCase(Locale.US),
                        tokens[line].substring(sep + 1).trim().toLowerCase(Locale.US));
            }
        }
        LogUtils.e(TAG, "parseRequest", response.status, response.device, response.orientation, response.aeskey, response.connection, response.connectCount, response.showCount, response.headers.toString());

        String controlType = response.headers.get("controltype");
        Integer controlCode = controlType == null ? null : parseInteger(controlType.trim());
        // A controltype value that is not a number gives null and is not posted.
        if (controlCode != null) {
            // The Integer is delivered to EventBus subscribers registered under the tag
            // "handleModeratorControlEvent".
            EventBus.getDefault().post(controlCode, "handleModeratorControlEvent");
        }
        return response;
    }

    /**
     * Parse response string
     *
     * @throws IllegalStateException
     */
    public static Response parseResponse(String response) {
        String WIDTH = "width";
        String HEIGHT = "height";
        String KEY = "aeskey";

        Response resp = new Response();
        String[] strings = response.split("\r\n");
        // The first line is saved as command before it is checked, but when the line is not a
        // status line the object from parseRequest is returned instead.
        resp.command = strings[0];
        Matcher matcher = regexMethod.matcher(strings[0]);
        if (!matcher.find()) {
            return parseRequest(response);
        }
        // For "LRTSP/2.0 200 OK", status becomes "200" and statusTarget becomes "OK".
        resp.status = matcher.group(1);
        String statusTarget = matcher.group(2);
        LogUtils.e(TAG, "response status", resp.status);
        LogUtils.e(TAG, "response matcher", matcher.groupCount());

        for (int i = 1; i < strings.length; i++) {
            // Empty lines, such as the blank line that ends the headers, are skipped.
            if (!TextUtils.isEmpty(strings[i]) && !TextUtils.isEmpty(statusTarget)) {
                if (strings[i].contains(":")) {
                    matcher = regexHeader.matcher(strings[i]);
                } else {
                    matcher = regexEqualsHeader.matcher(strings[i]);
                }
                if (!matcher.find()) {
                    continue;
                }
                // Keys are lowercased but values are stored as matched, leading spaces included,
                // and a later duplicate overwrites an earlier one.
                resp.headers.put(matcher.group(1).toLowerCase(Locale.US), matcher.group(2));
                // The colon pattern's greedy key splits at the last ':', so "a=aeskey:string:XYZ"
                // gives key "a=aeskey:string" and value "XYZ".
                if (matcher.group(1).toLowerCase(Locale.US).equals("a=" + KEY + ":string")) {
                    resp.aeskey = matcher.group(2);
                }
                if (matcher.group(1).toLowerCase(Locale.US).equals("device")) {
                    resp.device = matcher.group(2);
                }
                if (matcher.group(1).toLowerCase(Locale.US).equals("session")) {
                    resp.session = matcher.group(2);
                }
                if (matcher.group(1).toLowerCase(Locale.US).equals("orientation")) {
                    // The value comparison is case-sensitive; any value other than these two,
                    // including "Landscape", sets portrait.
                    if ("landscape".equals(matcher.group(2)) || "seascape".equals(matcher.group(2))) {
                        Constant.isServerLandscape = true;
                    } else {
                        Constant.isServerLandscape = false;
                    }
                }
                // For "width=integer:1920", the key is "width=integer" and the value is "1920",
                // which parseInteger accepts only if it has no surrounding spaces.
                if (matcher.group(1).toLowerCase(Locale.US).equals(WIDTH + "=integer")) {
                    Integer width = parseInteger(matcher.group(2));
                    if (width != null) {
                        Constant.reverse_cast_width = width;
                    }
                }
                if (matcher.group(1).toLowerCase(Locale.US).equals(HEIGHT + "=integer")) {
                    Integer height = parseInteger(matcher.group(2));
                    if (height != null) {
                        Constant.reverse_cast_height = height;
                    }
                }
                if (matcher.group(1).toLowerCase(Locale.US).equals("ssrc")) {
                    resp.ssrc = matcher.group(2);
                }

                if (matcher.group(1).toLowerCase(Locale.US).equals("dlnarunning")) {
                    // Boolean.valueOf gives true only for "true", ignoring case, and false for
                    // anything else.
                    Constant.DLNARunning = Boolean.valueOf(matcher.group(2));
                }
                if (matcher.group(1).toLowerCase(Locale.US).equals("dlnaport")) {
                    Integer dlnaPort = parseInteger(matcher.group(2));
                    if (isValidPort(dlnaPort)) {
                        Constant.DLNA_PORT = dlnaPort;
                        // A port of 0 marks DLNA as not running and any other valid port marks it
                        // running, so this overrides an earlier dlnarunning line.
                        Constant.DLNARunning = false == (0 == Constant.DLNA_PORT);
                    }
                }
                if (matcher.group(1).toLowerCase(Locale.US).equals("dlnauuid")) {
                    Constant.DLNA_UUID = matcher.group(2);
                }

                // Unlike the other keys, this one is matched case-sensitively against the original
                // key text.
                if (matcher.group(1).equals("IsBase")) {
                    LogUtils.d(TAG, "IsBase is " + matcher.group(2));
                    Constant.isBaseProduct = Boolean.valueOf(matcher.group(2));
                }

                // startsWith accepts any key that begins with "transport".
                if (matcher.group(1).toLowerCase(Locale.US).startsWith("transport")) {
                    resp.transport = matcher.group(2);
                    // Each ';'-separated element must begin exactly with the port name, so an
                    // element with a leading space is ignored.
                    String[] elements = resp.transport.split(";");
                    for (String element : elements) {
                        if (element.startsWith("rtp_port=")) {
                            Integer port = parseInteger(element.replace("rtp_port=", "").trim());
                            if (isValidPort(port)) {
                                Constant.PORT_TCP = port;
                            }
                        } else if (element.startsWith("rtcp_port=")) {
                            Integer port = parseInteger(element.replace("rtcp_port=", "").trim());
                            if (isValidPort(port)) {
                                Constant.PORT_RTCP = port;
                            }
                        } else if (element.startsWith("control_port=")) {
                            Integer port = parseInteger(element.replace("control_port=", "").trim());
                            if (isValidPort(port)) {
                                Constant.PORT_CONTROL = port;
                            }
                        }
                    }
                }
                if (matcher.group(1).toLowerCase(Locale.US).equals("connection")) {
                    resp.connection = matcher.group(2);
                }
                if (matcher.group(1).toLowerCase(Locale.US).equals("connectcount")) {
                    Integer connectCount = parseInteger(matcher.group(2));
                    if (connectCount != null) {
                        resp.connectCount = connectCount;
                    }
                }
                if (matcher.group(1).toLowerCase(Locale.US).equals("tvcount")) {
                    Integer tvcount = parseInteger(matcher.group(2));
                    if (tvcount != null) {
                        resp.tvcount = tvcount;
                    }
                }

                if (matcher.group(1).toLowerCase(Locale.US).equals("showcount")) {
                    Integer showCount = parseInteger(matcher.group(2));
                    if (showCount != null) {
                        resp.showCount = showCount;
                    }
                }
            }
        }
        LogUtils.e("response", resp.status, resp.device, resp.orientation, resp.aeskey, resp.connection, resp.connectCount, resp.showCount, resp.headers.toString());
        return resp;
    }

    /**
     * Returns null instead of throwing, so callers can keep the previous value when the text is
     * not a valid int.
     */
    private static Integer parseInteger(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            LogUtils.e(TAG, "invalid number", value);
            return null;
        }
    }

    /**
     * Accepts 0 on purpose, because a DLNA port of 0 turns DLNARunning off.
     */
    private static boolean isValidPort(Integer port) {
        return port != null && port >= 0 && port <= 65535;
    }

    /**
     * Concatenates each UTF-16 char's hex value without padding; for example, "Hi" gives "48" +
     * "69" = "4869", while '\n' adds just "a".
     */
    public static String stringToHexString(String strPart) {
        String hexString = ""; // 16进制字符串
        for (int i = 0; i < strPart.length(); i++) {
            int ch = strPart.charAt(i);
            String strHex = Integer.toHexString(ch);
            hexString = hexString + strHex;
        }
        return hexString;
    }
}

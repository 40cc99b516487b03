// Stand-in for the update server (the OTA list service and its file host), run as a plain program on loopback.
package updateserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GET {@value #PATH}ota?modelName=..&fileType=..&mac=.. answers {"list":[...]} with every entry as strings, the
 * fields HttpExecutor reads; GET /files/NAME serves a published file. The phone reaches it when started with
 * -Dota.baseUrl=http://127.0.0.1:PORT{@value #PATH}.
 */
public class UpdateServer {
    public static final String PATH = "/apistore-web/a/softwareRelated/";

    public final List<Map<String, String>> entries = new CopyOnWriteArrayList<>();
    public final List<String> queries = new CopyOnWriteArrayList<>();
    private final Map<String, File> files = Collections.synchronizedMap(new LinkedHashMap<>());
    private final HttpServer server;

    public UpdateServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH + "ota", this::list);
        server.createContext("/files/", this::file);
    }

    public UpdateServer start() {
        server.start();
        System.out.println("[update-server] listening on " + baseUrl());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    /** Serves the file under /files/NAME and returns its URL. */
    public String publish(File file) {
        files.put(file.getName(), file);
        return "http://127.0.0.1:" + port() + "/files/" + file.getName();
    }

    /** Adds a list entry: macBegin/macEnd "0" for any board, else "AA:BB:CC:DD:EE:FF". */
    public void entry(String versionName, String fileType, String updateType, String macBegin, String macEnd,
                      String downUrl, String describe) {
        Map<String, String> e = new LinkedHashMap<>();
        e.put("md5", "");
        e.put("buildDate", "");
        e.put("describe", describe);
        e.put("downUrl", downUrl);
        e.put("updateType", updateType);
        e.put("modelName", "");
        e.put("fileType", fileType);
        e.put("versionName", versionName);
        e.put("wipeData", "");
        e.put("wipeMedia", "");
        e.put("macBegin", macBegin);
        e.put("macEnd", macEnd);
        entries.add(e);
    }

    private void list(HttpExchange ex) throws IOException {
        queries.add(ex.getRequestURI().getRawQuery());
        System.out.println("[update-server] GET " + ex.getRequestURI());
        byte[] body = new Gson().toJson(Collections.singletonMap("list", entries)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(ex, 200, body);
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File f = files.get(name);
        System.out.println("[update-server] GET /files/" + name + (f == null ? " (none)" : " (" + f.length() + " bytes)"));
        if (f == null) {
            send(ex, 404, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        send(ex, 200, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Arguments: port versionName file [updateType]: lists one entry for any board naming the file. */
    public static void main(String[] args) throws IOException {
        UpdateServer s = new UpdateServer(Integer.parseInt(args[0]));
        String url = s.publish(new File(args[2]));
        s.entry(args[1], "3", args.length > 3 ? args[3] : "1", "0", "0", url, "New version_Fixes");
        s.start();
    }
}

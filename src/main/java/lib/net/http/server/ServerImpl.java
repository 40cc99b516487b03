/*
 * The constructor binds the socket at once, and start runs an accept loop on the cached pool that
 * hands each accepted socket to serve on another pool thread. serve parses the request line and
 * headers, wraps the socket in an ExchangeImpl and runs the handler whose context path is the
 * longest prefix of the request path, or answers 404. stop closes the socket, which ends the
 * accept loop. The context list is guarded by this object's lock because registration and lookup
 * run on different threads.
 */
package lib.net.http.server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP/1.1 server over a plain ServerSocket: one request per connection ("Connection: close"), each
 * on a pooled thread, handed to the handler of the longest matching context.
 */
public class ServerImpl extends HttpServer {
    private final ServerSocket serverSocket;
    private final List<ContextImpl> contexts = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public ServerImpl(InetSocketAddress address) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        // Reuse-address is set before bind so a restart can bind a port still in TIME_WAIT; up to
        // 50 connections may wait to be accepted.
        serverSocket.bind(address, 50);
    }

    @Override
    public void start() {
        executor.execute(() -> {
            // After stop closes the socket, accept throws, the exception is swallowed, and this
            // check ends the loop.
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    executor.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    @Override
    public void stop(int delay) {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        // shutdownNow interrupts exchanges still running instead of waiting for them.
        executor.shutdownNow();
    }

    @Override
    public InetSocketAddress getAddress() {
        return (InetSocketAddress) serverSocket.getLocalSocketAddress();
    }

    @Override
    public synchronized HttpContext createContext(String path, HttpHandler httpHandler) {
        ContextImpl context = new ContextImpl(path, httpHandler);
        contexts.add(context);
        return context;
    }

    private synchronized HttpHandler findHandler(String path) {
        ContextImpl best = null;
        for (ContextImpl context : contexts) {
            // The longest prefix wins: with contexts "/" and "/files", "/files/a.txt" goes to
            // "/files" and "/index" goes to "/".
            if (path.startsWith(context.path) && (best == null || context.path.length() > best.path.length())) {
                best = context;
            }
        }
        return best == null ? null : best.handler;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            // A connection closed before sending anything gives "", which splits into one element
            // and is dropped here.
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length < 3) {
                return;
            }
            Headers requestHeaders = new Headers();
            // A blank line ends the headers, and end of stream also yields "", so a cut-off
            // request stops here too. Lines with no colon, or a colon first, are skipped.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    requestHeaders.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            ExchangeImpl exchange = new ExchangeImpl(s, in, requestLine[0], URI.create(requestLine[1]), requestLine[2], requestHeaders);
            HttpHandler handler = findHandler(exchange.getRequestURI().getPath());
            if (handler == null) {
                // Length -1 writes "Content-Length: 0" and no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // An empty filter list is passed, so no filters are placed in front of the
                // handler.
                new Filter.Chain(new ArrayList<>(), handler).doFilter(exchange);
            }
            // Pushes out what the handler wrote before try-with-resources closes the socket.
            exchange.getResponseBody().flush();
        } catch (Exception e) {
            // connection dropped by the peer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads one byte at a time so the buffered stream stays at the body's start. "\r" is
        // dropped, only "\n" ends a line, and each byte becomes one char.
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    static class ContextImpl extends HttpContext {
        final String path;
        final HttpHandler handler;

        ContextImpl(String path, HttpHandler handler) {
            this.path = path;
            this.handler = handler;
        }
    }

    static class ExchangeImpl extends ExchangeBase {
        private final Socket socket;
        /**
         * The same buffered stream that read the headers, so body bytes it already buffered are
         * not lost.
         */
        private final InputStream requestBody;
        private final String method;
        private final URI uri;
        private final String protocol;
        private final Headers requestHeaders;
        private final Headers responseHeaders = new Headers();
        private final OutputStream out;

        ExchangeImpl(Socket socket, InputStream in, String method, URI uri, String protocol, Headers requestHeaders) throws IOException {
            this.socket = socket;
            this.requestBody = in;
            this.method = method;
            this.uri = uri;
            this.protocol = protocol;
            this.requestHeaders = requestHeaders;
            this.out = socket.getOutputStream();
        }

        /**
         * length > 0: that many body bytes follow; -1: no body; 0: body until the connection closes.
         */
        @Override
        public void sendResponseHeaders(int code, long length) throws IOException {
            // The reason phrase depends only on the code: below 300 gives "OK", any other code
            // "Error".
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(code < 300 ? " OK" : " Error").append("\r\n");
            // For example, 1200 gives "Content-Length: 1200", -1 gives "Content-Length: 0", and 0
            // gives no length header, so the body runs until the connection closes.
            if (length != 0) {
                responseHeaders.set("Content-Length", String.valueOf(Math.max(length, 0)));
            }
            responseHeaders.set("Connection", "close");
            // Only headers the handler set before this call are written; later changes are never
            // sent.
            for (String key : responseHeaders.keySet()) {
                for (String value : responseHeaders.get(key)) {
                    head.append(key).append(": ").append(value).append("\r\n");
                }
            }
            out.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));
        }

        @Override
        public OutputStream getResponseBody() {
            return out;
        }

        @Override
        public Headers getRequestHeaders() {
            return requestHeaders;
        }

        @Override
        public Headers getResponseHeaders() {
            return responseHeaders;
        }

        @Override
        public String getRequestMethod() {
            return method;
        }

        @Override
        public URI getRequestURI() {
            return uri;
        }

        @Override
        public InputStream getRequestBody() {
            return requestBody;
        }

        @Override
        public InetSocketAddress getLocalAddress() {
            return (InetSocketAddress) socket.getLocalSocketAddress();
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return (InetSocketAddress) socket.getRemoteSocketAddress();
        }

        @Override
        public String getProtocol() {
            return protocol;
        }
    }
}

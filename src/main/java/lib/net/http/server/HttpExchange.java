/*
 * Abstract view of one HTTP request and its response, passed to HttpHandler.handle and through
 * Filter.Chain. It exposes the request method, URI, protocol, headers and body, both socket
 * addresses, and the response headers, status and body stream.
 */
package lib.net.http.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

public abstract class HttpExchange {
    protected HttpExchange() {
    }

    public abstract void sendResponseHeaders(int code ,long length) throws IOException;

    public abstract OutputStream getResponseBody();

    public abstract Headers getRequestHeaders();

    public abstract Headers getResponseHeaders();

    public abstract String getRequestMethod();

    public abstract URI getRequestURI();

    public abstract InputStream getRequestBody();

    public abstract InetSocketAddress getLocalAddress();

    public abstract InetSocketAddress getRemoteAddress();


    public abstract String getProtocol();

}

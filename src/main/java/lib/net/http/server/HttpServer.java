/*
 * Abstract server: createContext binds a path to an HttpHandler, while start and stop(delay)
 * control serving.
 */
package lib.net.http.server;

import java.net.InetSocketAddress;

public abstract class HttpServer {

    protected HttpServer() {
    }
    public abstract void  start();
    public abstract void  stop(int delay);
    public abstract InetSocketAddress getAddress();
    public abstract HttpContext createContext(String path, HttpHandler httpHandler);
}

/*
 * Memberless abstract type that HttpServer.createContext returns.
 */
package lib.net.http.server;

public abstract class HttpContext {

    protected HttpContext() {
    }
}

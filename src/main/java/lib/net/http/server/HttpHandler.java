/*
 * Handles one exchange; Filter.Chain calls it after the last filter.
 */
package lib.net.http.server;

import java.io.IOException;

public interface HttpHandler {
    public void handle(HttpExchange exchange) throws IOException ;
}

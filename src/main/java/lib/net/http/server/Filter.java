package lib.net.http.server;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

public abstract class Filter {

    protected Filter() {
    }

    /**
     * Handles the exchange; calling chain.doFilter hands it on to the next filter or the handler.
     */
    public abstract void doFilter(HttpExchange exchange, Chain chain) throws IOException;

    /**
     * The chain holds one iterator over the list, so each exchange needs a new Chain. Recursion
     * depth equals the filter count.
     */
    public static class Chain {

        private ListIterator<Filter> filters;
        private HttpHandler handler;

        public Chain(List<Filter> list, HttpHandler handler) {
            this.filters = list.listIterator();
            this.handler = handler;
        }

        public void doFilter(HttpExchange httpexchange) throws IOException {
            if (!filters.hasNext()) {
                handler.handle(httpexchange);

            } else {
                // each filter is given the exchange and this chain, and goes on down it itself
                Filter filter = filters.next();
                // A null entry in the list stops the chain with an exception.
                if (filter == null) {
                    throw new NullPointerException();
                }
                filter.doFilter(httpexchange, this);
            }
        }
    }
}

package lib.net.http.server;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

public abstract class Filter {

    protected Filter() {
    }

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
                // each filter hands the exchange straight on down the chain
                Filter filter = filters.next();
                // A null entry in the list stops the chain with an exception.
                if (filter == null) {
                    throw new NullPointerException();
                }
                doFilter(httpexchange);
            }
        }
    }
}

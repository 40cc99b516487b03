/*
 * Holds every node of the local content tree in a concurrent map keyed by object id, so the
 * ContentDirectory service and the file server can read it while register fills it. The static
 * initializer runs reset, so the root container "0" is present before first use.
 */
package app.dlna.core.server;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local ContentDirectory tree by object id; root "0" always exists.
 */
public class ContentRegistry {
    private static final Map<String, ContentEntry> entries = new ConcurrentHashMap<>();

    static {
        reset();
    }

    public static ContentEntry getRoot() {
        return entries.get("0");
    }

    public static void register(String id, ContentEntry entry) {
        // A duplicate id replaces the earlier entry; only the map changes, and no parent
        // container's child list is touched.
        entries.put(id, entry);
    }

    public static ContentEntry get(String id) {
        return entries.get(id);
    }

    /**
     * Drops every entry and starts again from an empty root.
     */
    public static void reset() {
        entries.clear();
        // Parent id "-1" marks the root as having no parent, and its child count starts at 0.
        Container root = new Container("0", "-1", "GNaP MediaServer root directory", "GNaP MediaServer", new DIDLObject.Class("object.container"), 0);
        root.setRestricted(true);
        root.setWriteStatus(WriteStatus.NOT_WRITABLE);
        entries.put("0", new ContentEntry("0", root));
    }
}

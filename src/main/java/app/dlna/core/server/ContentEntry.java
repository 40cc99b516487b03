package app.dlna.core.server;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * A node of the local content tree: a container, or an item with the file it is served from.
 */
public class ContentEntry {
    private final String id;
    private final Container container;
    private final Item item;
    private final String path;

    public ContentEntry(String id, Container container) {
        this.id = id;
        this.container = container;
        this.item = null;
        this.path = null;
    }

    public ContentEntry(String id, Item item, String path) {
        this.id = id;
        this.container = null;
        this.item = item;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public Container getContainer() {
        return container;
    }

    public Item getItem() {
        return item;
    }

    public String getPath() {
        return path;
    }

    public boolean isContainer() {
        return container != null;
    }
}

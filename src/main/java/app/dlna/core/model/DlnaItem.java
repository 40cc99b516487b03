package app.dlna.core.model;

import org.jupnp.model.meta.Service;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * One entry of a ContentDirectory listing (a folder or a media item) with the service it came from
 * and the pick mark of the media screens.
 */
public class DlnaItem {
    private final DIDLObject didlObject;
    private final Service service;
    private boolean checked;

    public DlnaItem(Container container, Service service) {
        this.didlObject = container;
        this.service = service;
    }

    public DlnaItem(Item item, Service service) {
        this.didlObject = item;
        this.service = service;
    }

    public DIDLObject getDidlObject() {
        return didlObject;
    }

    public DIDLObject getItem() {
        return didlObject;
    }

    public Container getContainer() {
        return isContainer() ? (Container) didlObject : null;
    }

    public Service getService() {
        return service;
    }

    public String getId() {
        return didlObject.getId();
    }

    public String getParentId() {
        return didlObject.getParentID();
    }

    public String getResourceId() {
        return didlObject.getId();
    }

    public boolean isContainer() {
        return didlObject instanceof Container;
    }

    /**
     * URI of the first resource, or null when the entry has none.
     */
    public String resolve() {
        return didlObject.getFirstResource() == null ? null : didlObject.getFirstResource().getValue();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSelected() {
        return checked;
    }

    @Override
    public String toString() {
        return didlObject.getTitle();
    }
}

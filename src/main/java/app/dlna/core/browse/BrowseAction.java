/*
 * Runs a ContentDirectory Browse for the direct children of one container, either on a given
 * service or on the ContentDirectory of DlnaManager's current server. On a reply it refills the
 * caller's list while holding a lock on that list, then sends message 1 to the caller's handler.
 * Status updates and failures are ignored, so after a failure the handler hears nothing and the
 * list keeps its old contents.
 */
package app.dlna.core.browse;

import android.app.Activity;
import android.os.Handler;

import com.talrarex.client.XbhApplication;

import app.dlna.DlnaManager;
import app.dlna.core.model.DlnaItem;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

import java.util.ArrayList;

/**
 * Browses the direct children of one ContentDirectory container into the given list (folders first,
 * then items) and then sends message 1 to the handler.
 */
public class BrowseAction extends Browse {
    private final Service service;
    private final ArrayList<DlnaItem> out;
    private final Handler handler;

    public BrowseAction(Activity activity, Service service, Container container, ArrayList<DlnaItem> out, Handler handler) {
        // Only the container id goes into the request; the parent id plays no part in it.
        super(service, container.getId(), BrowseFlag.DIRECT_CHILDREN);
        this.service = service;
        this.out = out;
        this.handler = handler;
    }

    /**
     * Browses container id on the current server's ContentDirectory.
     */
    public BrowseAction(Activity activity, String id, String parentId, ArrayList<DlnaItem> out, Handler handler) {
        // A bare Container built from just the two ids lets both constructors share one path.
        this(activity, serverContentDirectory(), container(id, parentId), out, handler);
    }

    private static Service serverContentDirectory() {
        // Resolved when the action is built, so a server must already be set; otherwise the
        // chained calls fail.
        return DlnaManager.getInstance(XbhApplication.getInstance()).getServer().getDevice()
                .findService(new UDAServiceType("ContentDirectory"));
    }

    private static Container container(String id, String parentId) {
        Container container = new Container();
        container.setId(id);
        container.setParentID(parentId);
        return container;
    }

    @Override
    public void received(ActionInvocation actionInvocation, DIDLContent didl) {
        // Locking the list means readers that synchronize on it never see it half refilled, and
        // clearing first leaves only this reply's entries.
        synchronized (out) {
            out.clear();
            // Containers are added before items, so folders lead the list.
            for (Container container : didl.getContainers()) {
                out.add(new DlnaItem(container, service));
            }
            for (Item item : didl.getItems()) {
                out.add(new DlnaItem(item, service));
            }
        }
        // Sent after the lock is released; the message carries no data, so the handler reads the
        // list itself.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void updateStatus(Status status) {
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
    }
}

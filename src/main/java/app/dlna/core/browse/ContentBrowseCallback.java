/*
 * Performs the same Browse as BrowseAction under a different class name. Its constructor passes
 * every argument through unchanged, so a reply refills the list and sends message 1 exactly as in
 * BrowseAction.
 */
package app.dlna.core.browse;

import android.app.Activity;
import android.os.Handler;

import app.dlna.core.model.DlnaItem;

import org.jupnp.model.meta.Service;
import org.jupnp.support.model.container.Container;

import java.util.ArrayList;

/**
 * The photo screen's name for BrowseAction.
 */
public class ContentBrowseCallback extends BrowseAction {
    public ContentBrowseCallback(Activity activity, Service service, Container container, ArrayList<DlnaItem> out, Handler handler) {
        super(activity, service, container, out, handler);
    }
}

/*
 * Answers Browse requests for the local MediaServer from ContentRegistry entries. A METADATA
 * browse returns the entry itself, and any other browse returns a container's child containers
 * followed by its child items, serialized to DIDL-Lite. Unknown ids fail with NO_SUCH_OBJECT, and
 * serialization errors fail with CANNOT_PROCESS.
 */
package app.dlna.core.server;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * ContentDirectory of the local MediaServer: answers Browse from ContentRegistry.
 */
public class ContentDirectoryService extends AbstractContentDirectoryService {

    /**
     * filter, firstResult, maxResults and orderby do not affect the result; the whole child list
     * is returned in one reply.
     */
    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                               long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
        ContentEntry entry = ContentRegistry.get(objectID);
        if (entry == null) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
        }
        DIDLContent didl = new DIDLContent();
        int count = 0;
        if (browseFlag == BrowseFlag.METADATA) {
            if (entry.isContainer()) {
                didl.addContainer(entry.getContainer());
            } else {
                didl.addItem(entry.getItem());
            }
            // A metadata browse always reports exactly one match.
            count = 1;
        } else if (entry.isContainer()) {
            for (Container container : entry.getContainer().getContainers()) {
                didl.addContainer(container);
                count++;
            }
            for (Item item : entry.getContainer().getItems()) {
                didl.addItem(item);
                count++;
            }
        }
        try {
            // count serves as both the number returned and the total number of matches; for
            // example, 3 folders and 5 items give 8 and 8.
            return new BrowseResult(new DIDLParser().generate(didl), count, count);
        } catch (Exception e) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
        }
    }
}

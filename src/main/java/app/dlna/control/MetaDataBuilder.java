/*
 * Wraps one entry's DIDL object in a DIDLContent, as a container or as an item, and serializes it
 * to DIDL-Lite XML with jUPnP's DIDLParser.
 */
package app.dlna.control;

import app.dlna.core.model.DlnaItem;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * DIDL-Lite text of one entry, sent as CurrentURIMetaData with SetAVTransportURI.
 */
public class MetaDataBuilder {
    /**
     * isContainer picks between addContainer and addItem, so the cast always matches; any
     * generation error propagates to the caller.
     */
    public String build(DlnaItem dlnaItem) throws Exception {
        DIDLContent content = new DIDLContent();
        if (dlnaItem.isContainer()) {
            content.addContainer((Container) dlnaItem.getDidlObject());
        } else {
            content.addItem((Item) dlnaItem.getDidlObject());
        }
        return new DIDLParser().generate(content);
    }
}

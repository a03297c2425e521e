/*
 * Root foundation item that has neither a URI nor a default transformer. The constructor fixes its
 * type to PORTALFOUNDATION and its context name to FOUNDATION_CONTEXT_NAME. Every handler lookup
 * returns the same bean name.
 */
package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.net.URI;

public class PortalFoundation extends Item {

    public static final ItemType ITEM_TYPE = ItemType.PORTALFOUNDATION;

    public static final String PORTAL_FOUNDATION_HANDLER = "portalFoundationHandler";

    /**
     * Template items take this same context name in their constructor, so both belong to the
     * foundation context.
     */
    public static final String FOUNDATION_CONTEXT_NAME = "[BBHOST]";

    /**
     * Creates a new portal foundation item
     */
    public PortalFoundation() {
        super.setType(PortalFoundation.ITEM_TYPE.name());
        super.setContextItemName(FOUNDATION_CONTEXT_NAME);
    }

    @Override
    protected String getDefinitionHandler() {
        return PORTAL_FOUNDATION_HANDLER;
    }

    @Override
    protected String getInstanceHandler() {
        return PORTAL_FOUNDATION_HANDLER;
    }

    @Override
    public String getItemHandlerBeanName() {
        return PORTAL_FOUNDATION_HANDLER;
    }

    @Override
    public String getDefaultTransformerName() {
        return null;
    }

    @Override
    public URI getURI() {
        // Returns null rather than a URI, so callers building links must handle a missing URI.
        return null;
    }

    @Override
    public ItemType getItemType() {
        return PortalFoundation.ITEM_TYPE;
    }

    @Override
    public Item createNewInstance() {
        return new PortalFoundation();
    }

}

package com.galdalor.portal.foundation.business.events.impl.items;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

import java.util.List;

/**
 * This event is published whenever a list of items is read.
 */
public class AfterReadItemListEvent extends Event {

    /**
     * Serial UID.
     */
    private static final long serialVersionUID = -149432210149765819L;

    private final String contextName;
    private final List<Item> items;

    /**
     * Constructor for this class.
     * 
     * @param pContextName
     *            Content repository.
     * @param pItems
     *            The {@link List} of {@link Item} objects read.
     */
    public AfterReadItemListEvent(final String pContextName, final List<Item> pItems) {
        // The list is held by reference, so changes the publisher makes to it later are visible to
        // listeners.
        this.contextName = pContextName;
        this.items = pItems;
    }

    /**
     * Get the contentRepository name.
     * 
     * @return The content repository name.
     */
    public String getContextName() {
        return this.contextName;
    }

    /**
     * Get the {@link List} of {@link Item} objects.
     * 
     * @return The {@link List} of {@link Item} objects read.
     */
    public List<Item> getItems() {
        return this.items;
    }

}

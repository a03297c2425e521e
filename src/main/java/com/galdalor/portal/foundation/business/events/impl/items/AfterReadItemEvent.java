package com.galdalor.portal.foundation.business.events.impl.items;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

/**
 * Whenever an item is read an event of this class will be posted.
 */
public class AfterReadItemEvent extends Event {

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = -1212105638099682143L;

    private final String contextName;
    private final Item item;

    /**
     * 
     * @param pContextName
     *            context name
     * @param pItem
     *            the item that was read
     */
    public AfterReadItemEvent(final String pContextName, final Item pItem) {
        // No audit is produced for reads; the event only carries the context and the item, which
        // may be passed through unchanged.
        this.contextName = pContextName;
        this.item = pItem;
    }

    public String getContextName() {
        return this.contextName;
    }

    public Item getItem() {
        return this.item;
    }

}

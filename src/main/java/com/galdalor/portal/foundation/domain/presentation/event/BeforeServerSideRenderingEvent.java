package com.galdalor.portal.foundation.domain.presentation.event;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

/**
 * The event that is broadcast before a root item is rendered on the server side.
 */
public class BeforeServerSideRenderingEvent extends Event {

    /**
     * Package-private and mutable, so listeners can mark the event as targeted while it is being
     * dispatched.
     */
    boolean targeted;
    /**
     * Transient: the root item is left out whenever the event is serialized.
     */
    private final transient Item rootItem;

    public BeforeServerSideRenderingEvent(Item rootItem) {
        this.rootItem = rootItem;
    }

    /**
     * @return the root item for which rendering has to be done.
     */
    public Item getRootItem() {
        return rootItem;
    }

    public boolean isTargeted() {
        return targeted;
    }

    public void setTargeted(boolean targeted) {
        this.targeted = targeted;
    }
}

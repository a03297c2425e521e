/*
 * Event carrying a raw Collection of transformed items; the reference is stored and returned as
 * given, and the setter can replace it.
 */
package com.galdalor.portal.foundation.domain.event;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

import java.util.Collection;

public class ItemCollectionTransformedEvent extends Event {

    /**
     * Untyped and unchecked; null is accepted by both the constructor and the setter.
     */
    Collection transformedItems;

    public ItemCollectionTransformedEvent(Collection pTransformedItems) {
        transformedItems = pTransformedItems;
    }

    public Collection getTransformedItems() {
        return transformedItems;
    }

    public void setTransformedItems(Collection pTransformedItems) {
        transformedItems = pTransformedItems;
    }
}

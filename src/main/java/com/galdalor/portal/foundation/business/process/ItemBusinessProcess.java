package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.conceptual.Item;

/**
 * The business process for items
 * 
 * @param <T>
 *            the type of the item
 */
public interface ItemBusinessProcess<T extends Item> {
    /**
     * Creates an item of type T within the given portal and returns the resulting item.
     */
    T createItem(final String portalId, final T item)
        throws FoundationException;

    /**
     * The item id selects the target, and the passed item carries the new state.
     */
    T updateItem(final String portalId, final String itemId, final T item)
        throws FoundationException;

    /**
     * Removes the item with this id from the portal; failures surface as FoundationException.
     */
    void deleteItem(final String portalId, final String itemId)
        throws FoundationException;

}

package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.commons.domain.GenericList;
import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.util.Collection;
import java.util.List;

/**
 * List class for items.
 *
 * @param <T>
 *            the type of Items supported by the list
 * @see com.galdalor.portal.foundation.domain.conceptual.Item
 * @see com.galdalor.portal.commons.domain.GenericList
 */
public class ItemList<T extends Item> extends GenericList<T> {

    /**
     * Default constructor.
     */
    public ItemList() {
    }

    /**
     * Creates a new empty list with the initial capacity.
     *
     * @param initialCapacity
     *            the initial capacity.
     */
    public ItemList(final int initialCapacity) {
        // The capacity is only a sizing hint; the list starts empty.
        super(initialCapacity);
    }

    /**
     * Creates a new list with a collection of items.
     *
     * @param itemList
     *            the item list.
     */
    public ItemList(final Collection<T> itemList) {
        super(itemList);
    }

    /**
     * Creates a new list with the given items and frame size.
     *
     * @param pItemCollection
     *            the collection of items.
     * @param pFrameSize
     *            the frame size.
     */
    public ItemList(final Collection<T> pItemCollection, final int pFrameSize) {
        super(pItemCollection, pFrameSize);
    }

    @Override
    public List<T> getObjects() {
        // Subclasses must override this; calling it on ItemList itself always throws.
        throw new RuntimeException("Should be overridden");
    }
}

package com.galdalor.portal.foundation.business.utils;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;

/**
 * {@link ContainerUtils} helps in checking if a {@link Item} is creating a cyclic parent references i.e.
 * parent - container - parent - container....
 */
public final class ContainerUtils {

    private ContainerUtils() {
    }

    /**
     * Detects a cycle in the parent container structure of the given item. Returns the cyclic
     * {@link Item} or {@code null} if no cycle is detected. (ie. it walks up the parent-item
     * structure of item.)
     *
     * @param itemDao
     *            ItemDao or subinterface of ItemDao
     * @param item
     *            the item whose parent structure is checked
     * @param <T> Item or subclass of Item
     * @return cyclic item or {@code null}
     */
    public static <T extends Item> T detectCycle(final ItemDao<T> itemDao, T item) {
        // The walk reassigns item, so the starting name is kept here; a cycle is found when any
        // ancestor names this container as its parent.
        String containerName = item.getName();
        // Walks up until the parent is the context item (top of the structure) or no parent is left.
        while (item.getParentItemName() != null && !item.getParentItemName().equals(item.getContextItemName())) {
            // Returns the ancestor that points back to the starting container, not the starting
            // item itself, unless the item is its own parent.
            if (item.getParentItemName().equals(containerName)) {
                return item;
            }

            // A missing parent ends the walk as "no cycle", so a dangling parent reference is
            // never reported as a cycle.
            try {
                item = itemDao.getByContextItemNameItemName(item.getContextItemName(), item.getParentItemName());
            } catch (ItemNotFoundException e) {
                return null;
            }
        }
        return null;
    }

}

/*
 * Walks an item's chain of parents through the DAO to see whether it leads back to the starting
 * item, returning the item that closes the loop, or null.
 */
package com.galdalor.portal.foundation.business.utils;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;

public final class ContainerUtils {

    private ContainerUtils() {

    }

    public static <T extends Item> T detectCycle(ItemDao<T> itemDao, T container) {
        String containerName = container.getName();

        // The walk stops at an item with no parent, or whose parent is its own context item, which
        // is the root of the chain.
        for (T checkContainer = container;
             checkContainer.getParentItemName() != null
                     && !checkContainer.getParentItemName().equals(checkContainer.getContextItemName());
             /* NOP */) {
            if (checkContainer.getParentItemName().equals(containerName)) {
                return checkContainer;
            }
            try {
                checkContainer = itemDao.getByContextItemNameItemName(checkContainer.getContextItemName(),
                                                                      checkContainer.getParentItemName());
            } catch (ItemNotFoundException e) {
                // A parent that cannot be loaded ends the walk with no cycle reported.
                return null;
            }
        }
        return null;
    }
}

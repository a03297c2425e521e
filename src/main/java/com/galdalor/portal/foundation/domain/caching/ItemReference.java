/*
 * An immutable pair of a context item name and an item name, compared by value. Two references
 * built from equal names therefore find the same cache entry, and either name may be null.
 */
package com.galdalor.portal.foundation.domain.caching;

import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.io.Serializable;

/**
 * Refers to an item by its context item name and name, the pair that identifies an item; used as
 * a key in caches.
 */
public final class ItemReference implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String contextItemName;

    private final String itemName;

    public ItemReference(final String pContextItemName, final String pItemName) {
        this.contextItemName = pContextItemName;
        this.itemName = pItemName;
    }

    /**
     * Copies the two name references out of the item, so later changes to the item do not alter
     * this key. The item must not be null, or the first call throws.
     */
    public ItemReference(final Item pItem) {
        this(pItem.getContextItemName(), pItem.getName());
    }

    public String getContextItemName() {
        return contextItemName;
    }

    public String getItemName() {
        return itemName;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ItemReference)) {
            return false;
        }
        ItemReference that = (ItemReference) other;
        // Each name is compared null-safely, so two references whose names are both null count as
        // equal.
        return (contextItemName == null ? that.contextItemName == null : contextItemName.equals(that.contextItemName))
                && (itemName == null ? that.itemName == null : itemName.equals(that.itemName));
    }

    @Override
    public int hashCode() {
        // Combines both hashes and counts a null name as 0, consistent with equals. For example,
        // names "a" and "b" give 31*97+98 = 3105.
        return 31 * (contextItemName == null ? 0 : contextItemName.hashCode()) + (itemName == null ? 0 : itemName.hashCode());
    }

    @Override
    public String toString() {
        return contextItemName + "/" + itemName;
    }
}

/*
 * Serializable cache value that pairs one item with a map from names to items transformed from it.
 * Both references are stored as given and never replaced, so equality and hash stay stable only
 * while the item and the map are left unchanged. Equality compares both parts by value and
 * requires the exact same runtime class.
 */
package com.galdalor.portal.foundation.domain.caching;

import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Cache entry holding an item together with its transformed items, keyed by name.
 */
public class GlobalModelCacheEntity<T extends Item> implements Serializable {

    private final T cachedItem;
    private final Map<String, Item> transformedItemsByName;

    public GlobalModelCacheEntity(final T cachedItem, final Map<String, Item> transformedItemsByName) {
        this.cachedItem = cachedItem;
        this.transformedItemsByName = transformedItemsByName;
    }

    /**
     * Declared to return Item rather than T, so callers lose the generic type.
     */
    public Item getCachedItem() {
        return cachedItem;
    }

    public Map<String, Item> getTransformedItemsByName() {
        return transformedItemsByName;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Comparing classes means a subclass instance never equals a base-class instance, even
        // with the same contents.
        if (obj.getClass() != getClass()) {
            return false;
        }
        GlobalModelCacheEntity rhs = (GlobalModelCacheEntity) obj;
        return new EqualsBuilder()
                .append(cachedItem, rhs.cachedItem)
                .append(transformedItemsByName, rhs.transformedItemsByName)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal entries get equal hash codes.
        return new HashCodeBuilder(17, 31) // two prime numbers
                .append(cachedItem)
                .append(transformedItemsByName)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "GlobalModelCacheEntity{" +
                "cachedItem=" + cachedItem +
                ", transformedItemsByName=" + transformedItemsByName +
                '}';
    }
}

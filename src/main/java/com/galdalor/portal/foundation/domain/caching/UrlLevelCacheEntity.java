/*
 * Abstract serializable base for cache entries. Each entry holds one root item, fixed at
 * construction and exposed only for reading.
 */
package com.galdalor.portal.foundation.domain.caching;

import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.io.Serializable;

public abstract class UrlLevelCacheEntity implements Serializable {

    private final Item rootItem;

    protected UrlLevelCacheEntity(final Item pRootItem) {
        this.rootItem = pRootItem;
    }

    public Item getRootItem() {
        return rootItem;
    }

}

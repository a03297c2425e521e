package com.galdalor.portal.foundation.business.events.impl.items;

import com.galdalor.portal.foundation.business.caching.UrlLevelCacheKey;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

public class UrlLevelCacheRemovalEvent extends Event {
    private final UrlLevelCacheKey cacheKey;

    /**
     * The cache key that is going to be evicted.
     * 
     * @param pCacheKey
     *            The cache key to be evicted.
     */
    public UrlLevelCacheRemovalEvent(final UrlLevelCacheKey pCacheKey) {
        // The key is held as given; listeners evict the entry it identifies.
        this.cacheKey = pCacheKey;
    }

    public UrlLevelCacheKey getCacheKey() {
        return this.cacheKey;
    }
}

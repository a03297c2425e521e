package com.galdalor.portal.foundation.business.caching;

import com.galdalor.portal.foundation.domain.caching.UrlLevelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

import java.util.List;

/**
 * Allows optimization around GET requests, by storing the result composite views resulting from those GET requests.
 */
public interface UrlLevelCacheManager {
    /**
     * conditions to check if you can cache a composite view
     * 
     * @return true if the current request can be cached or not
     */
    boolean isCacheable(Item pRequestedItem);

    /**
     * Generate a cache key for the current request.
     * 
     * @return cache key for the current request
     */
    UrlLevelCacheKey generateCacheKey();

    /**
     * @param pUrlLevelCacheKey
     *            key to relate cache entry to
     * @return cache entry that corresponds with the cache key
     */
    UrlLevelCacheEntity getUrlLevelCacheEntity(UrlLevelCacheKey pUrlLevelCacheKey);

    /**
     * Store a cache entity.
     * 
     * @param pUrlLevelCacheKey
     *            key
     * @param pUrlLevelCacheEntity
     *            cache entity
     */
    void storeUrlLevelCacheEntity(UrlLevelCacheKey pUrlLevelCacheKey, UrlLevelCacheEntity pUrlLevelCacheEntity);

    /**
     * Invalidate a single cache entry by the UUID of the conceptual Item that was used to render the cache entity.
     * 
     * @param pUuid
     *            uuid of item
     */
    void invalidateUrlLevelCacheEntityForItemUuid(String pUuid);

    /**
     * Invalidate multiple cache entities by the UUID of the conceptual Item that was used to render the entities.
     * 
     * @param pUuids
     *            uuids of items
     */
    void invalidateUrlLevelCacheEntities(List<String> pUuids);

    /**
     * Invalidate a cache entity by the Item that was used to render the entity.
     * 
     * @param pItem
     *            item
     */
    void invalidateUrlLevelCacheEntityForItem(Item pItem);

    /**
     * Invalidate a cache entry by the ItemRef that was used to render the entry.
     * 
     * @param pItemRef
     *            reference to a conceptual Item
     */
    void invalidateUrlLevelCacheEntityForItemRef(ItemRef pItemRef);

    /**
     * Invalidate a cache entry by the listed ItemRefs that were used to render the entry.
     * 
     * @param pItemRefs
     *            zero or more ItemRefs
     */
    void invalidateUrlLevelCacheEntityForItemRefs(ItemRefs pItemRefs);

    /**
     * Invalidate a cache entry by the Portal that was used to render the entry.
     * 
     * @param pPortalId
     *            string containing a portalId
     */
    void invalidateUrlLevelCacheEntitiesForPortal(String pPortalId);

    /**
     * Invalidates a cache entry by the Items that extend an Item.
     * 
     * @param pItem
     *            conceptual Item with possible extensions
     */
    void invalidateCacheForExtensions(Item pItem);

    /**
     * Adds an extended item to the global model cache.
     * 
     * @param pExtendedItem
     *            Cache entries for the items extending this will be added to the global model cache
     */
    void addExtensionToGlobalModelCache(Item pExtendedItem);

    /**
     * Get a list of items that extends a given Item.
     * 
     * @param pItem
     *            Conceptual item to use as a look-up
     * @return a list of UrlLevelCacheEntities that extends the given pItem parameter
     */
    List<UrlLevelCacheEntity> getExtendingItems(Item pItem);

    /**
     * Clears the global model cache.
     */
    void clearGModelCache();

    /**
     * Handle the removal of a cache entry from the url level cache.
     * 
     * @param pCacheKey
     *            key of the removed cache entry
     */
    void handleCacheEntryRemoved(final UrlLevelCacheKey pCacheKey);
}

package com.galdalor.portal.foundation.business.caching;

import com.galdalor.portal.foundation.domain.caching.GlobalModelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.ContentItem;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

import java.util.Collection;
import java.util.Set;

/**
 * Global Model cache.
 */
public interface GlobalModelCacheManager {

    /**
     * Adds an Item to the cache
     * 
     * @param pItem
     *            An item created from global model
     * @param pRevision
     *            The revision number of the item
     * @param gmceParam
     *            A global model cache entity representing the item
     */
    void addElementToCache(Item pItem, int pRevision, GlobalModelCacheEntity gmceParam);

    /**
     * Updates an global model cache entity
     * 
     * @param pItem
     *            The item that the cache entity represents
     * @param pRevision
     *            The revision of the item
     * @param pGlobalModelCacheEntity
     *            The global model cache entity to update
     */
    void updateGlobalModelCacheEntity(Item pItem, int pRevision, GlobalModelCacheEntity pGlobalModelCacheEntity);

    /**
     * Gets an item from the cache based on a revision
     * 
     * @param pItem
     *            An item in conceptual model
     * @param pRevision
     *            The revision number of the item
     * @return A global model cache entity representing a conceptual item
     */
    GlobalModelCacheEntity getGlobalModelCacheEntity(Item pItem, int pRevision);

    /**
     * Gets a set global model cache entity for the items extending this
     *
     * @param pItem item to get extending items for
     * @return a set of entities
     */
    Set<GlobalModelCacheEntity> getGlobalModelCacheEntitiesOfExtendingItems(Item pItem);

    /**
     * Add an extension to the corresponding global model cache entity
     * 
     * @param pItem
     *            item which will be added
     */
    void addExtensionToCache(Item pItem);

    /**
     * Invalidate cache for extensions entries for the Item pItem
     * 
     * @param pItem
     *            The item whose cache should be evicted
     */
    void invalidateCacheForExtensions(Item pItem);

    /**
     * Invalidates cache for the provided pItem.
     * 
     * @param pItem
     *            The item whose cache should be evicted
     */
    void invalidateCachesByItem(Item pItem);

    /**
     * Invalidate caches for the given UUIDs
     * 
     * @param pUuids
     *            a Collection of Strings (uuids)
     */
    void invalidateCachesByUuids(Collection<String> pUuids);

    /**
     * Invalidates caches for the given item references.
     * 
     * @param pItemRefs
     *            a list of references to items
     */
    void invalidateCachesByItemRefs(ItemRefs pItemRefs);

    /**
     * Invalidates the cache by portal identifier.
     * 
     * @param pPortalId
     *            the ID of the portal whose cache to be evicted
     */
    void invalidateCachesForPortal(String pPortalId);

    /**
     * Get all GlobalModelCacheEntities for a type
     * 
     * @param pTypeUuid
     *            type uuid
     * @param pItemType
     *            itemType
     */
    Set<GlobalModelCacheEntity> getGlobalModelCacheEntitiesForType(String pTypeUuid, ItemType pItemType);

    /**
     * Gets the ContentItem from the cache based on the content identifier pContentId
     * 
     * @param pContentId
     *            The ID of the resource which is stored as content in cache
     * @return The content item if found, NULL otherwise
     */
    ContentItem getContentItem(String pContentId);

    /**
     * Invalidates the ContentItem from the cache based on the content identifier pContentId
     * 
     * @param pContentId
     *            The ID of the resource which is stored as content in cache
     */
    void invalidateContentItem(String pContentId);

    /**
     * Updates the cache entry
     * 
     * @param pContentItem
     *            The content to be cached
     */
    void updateContentItem(ContentItem pContentItem);
}

package com.galdalor.portal.foundation.business.caching.impl;

import com.galdalor.portal.foundation.business.caching.GlobalModelCacheManager;
import com.galdalor.portal.foundation.domain.caching.GlobalModelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.ContentItem;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

import java.util.Collection;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * A preview time no-op version of the {@link GlobalModelCacheManager}.
 *
 */
@Service("previewGlobalModelCacheManager")
public class PreviewGlobalModelCacheManagerImpl implements GlobalModelCacheManager {

    /**
     * Does nothing 
     */
    public void addElementToCache(Item pItem, int pKey, GlobalModelCacheEntity pGlobalModelCacheEntity) {
        //Do nothing

    }

    /**
     * Does nothing 
     */
    public void updateGlobalModelCacheEntity(Item pItem, int pOldimpliciteReferencesHash,
                                             GlobalModelCacheEntity pGlobalModelCacheEntity) {
        // Do nothing
    }

    /**
     * Does nothing 
     */
    public GlobalModelCacheEntity getGlobalModelCacheEntity(Item pItem, int pKey) {
        // Callers must treat null as a cache miss, since preview never caches global model
        // entities.
        return null;
    }

    /**
     * Does nothing 
     */
    public Set<GlobalModelCacheEntity> getGlobalModelCacheEntitiesOfExtendingItems(Item pItem) {
        // Null rather than an empty set, so callers must check for null before iterating.
        return null;
    }

    /**
     * Does nothing 
     */
    public void addExtensionToCache(Item pItem) {
        // Do nothing
    }

    /**
     * Does nothing 
     */
    public void invalidateCacheForExtensions(Item pItem) {
        // Do nothing
    }

    /**
     * Does nothing 
     */
    @Override
    public void invalidateCachesByItem(Item pItem) {
        // Do nothing
    }

    /**
     * Does nothing 
     */
    public void invalidateContentItem(String pReference) {
        // Do nothing
    }

    /**
     * Does nothing 
     */
    public void invalidateCachesByUuids(Collection<String> pUuids) {
        // Do nothing

    }

    /**
     * Does nothing 
     */
    public void invalidateCachesByItemRefs(ItemRefs pItemRefs) {
        // Do nothing

    }

    /**
     * Does nothing 
     */
    @Override
    public void invalidateCachesForPortal(String pPortalName) {
        // Do nothing
    }

    /**
     * Does nothing 
     */
    @Override
    public Set<GlobalModelCacheEntity> getGlobalModelCacheEntitiesForType(String pContextItemName, ItemType pItemType) {
        // Null rather than an empty set, matching the other lookups here, so callers must handle
        // null.
        return null;
    }
    /**
     * Does nothing - always returns null 
     */
    @Override
    public ContentItem getContentItem(String pContentRef) {
        // Always null, so content lookups during preview fall through to whatever the caller does
        // on a miss.
        return null;
    }
    /**
     * Does nothing 
     */
    @Override
    public void updateContentItem(ContentItem pContentItem) {
        // Do nothing
    }

}

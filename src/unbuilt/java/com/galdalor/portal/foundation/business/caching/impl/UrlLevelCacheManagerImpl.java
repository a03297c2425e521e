/*
 * Caches per-URL page entities in a Spring Cache and keeps side indexes so entries can be evicted
 * by item uuid, by item reference (context name plus item name), by portal, or through the items
 * that extend a given item. Storing an entity registers its key under the root uuid and every
 * descendant uuid, maps references to uuids, and adds the root uuid to its portal's set.
 * Invalidation walks these indexes back to cache keys and evicts them. The indexes are concurrent
 * maps whose values are thread-safe sets; the synchronized sets are iterated under their own
 * monitor. In this class the global model cache is only cleared.
 */
package com.galdalor.portal.foundation.business.caching.impl;

import com.galdalor.portal.commons.api.caching.BackbaseCacheManager;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.UrlLevelCacheKey;
import com.galdalor.portal.foundation.business.caching.UrlLevelCacheManager;
import com.galdalor.portal.foundation.business.utils.context.RequestContext;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.domain.caching.ItemReference;
import com.galdalor.portal.foundation.domain.caching.UrlLevelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemCacheMetaData;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.stereotype.Service;

@Service("urlLevelCacheManager")
public class UrlLevelCacheManagerImpl implements UrlLevelCacheManager {

    /**
     * Names under which the constructor fetches the two caches from the injected cache manager.
     */
    public static final String URL_LEVEL_CACHE_NAME = "urlLevelCache";

    public static final String GMODEL_CACHE_NAME = "gModelCache";

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(UrlLevelCacheManagerImpl.class);

    /**
     * Holds UrlLevelCacheEntity values keyed by UrlLevelCacheKey; every lookup, put and eviction
     * in this class goes through it.
     */
    private final Cache cache;

    private final Cache gModelCache;

    // maps item uuid to cachekeys so we can lookup all cachekeys for a specific uuid
    private ConcurrentHashMap<String, Set<UrlLevelCacheKey>> uuidToCachekeyListMap =
            new ConcurrentHashMap<String, Set<UrlLevelCacheKey>>();

    // maps portal name to the uuids of the cached root items of that portal
    private final Map<String, Set<String>> contextItemNameToUuidListMap = new ConcurrentHashMap<String, Set<String>>();

    // maps itemRef to uuid that it references
    private final Map<ItemReference, String> itemReferenceToUuidMap = new ConcurrentHashMap<ItemReference, String>();

    // maps itemRef to uuid list that it is extended by
    private final Map<ItemReference, Set<String>> itemReferenceToExtensionsUuidSetMap
            = new ConcurrentHashMap<ItemReference, Set<String>>();

    @Autowired
    public UrlLevelCacheManagerImpl(
            @Qualifier("backbaseCacheManager") BackbaseCacheManager backbaseCacheManager) {
        // Both caches are resolved once at construction and kept final, so every method works
        // against the same instances.
        cache = backbaseCacheManager.getCache(URL_LEVEL_CACHE_NAME);
        gModelCache = backbaseCacheManager.getCache(GMODEL_CACHE_NAME);
        LOGGER.debug("Cache manager initialized.");
    }

    @Override
    public boolean isCacheable(Item item) {
        // Defaults to false, so an item without metadata is never cacheable; with metadata, only
        // the static flag decides.
        boolean isCacheable = false;

        ItemCacheMetaData itemCacheMetaData = item.getItemCacheMetaData();
        if (itemCacheMetaData == null) {
            LOGGER.debug("Item is not cacheable since it did not have any cache meta data. Item: {}", item);
        } else {
            isCacheable = itemCacheMetaData.isStatic();
        }
        return isCacheable;
    }

    @Override
    public UrlLevelCacheKey generateCacheKey() {
        // The key comes from the context bound to the current thread, so this must run on a
        // request thread; two requests for the same URL with different authorities, state or
        // locale get distinct keys.
        RequestContext requestContext = ThreadLocalRequestContext.getContext();
        return new UrlLevelCacheKey(requestContext.getOriginalRequestedUrl(),
                requestContext.getAuthoritiesCacheKey(),
                requestContext.getUrlToStateCacheKey(), requestContext.getLocale());
    }

    /**
     * @see com.galdalor.portal.foundation.business.caching.UrlLevelCacheManager#getUrlLevelCacheEntity(com.galdalor.portal.foundation.business.caching.UrlLevelCacheKey)
     */
    @Override
    public UrlLevelCacheEntity getUrlLevelCacheEntity(UrlLevelCacheKey pCacheKey) {

        // Stays null on a miss, which getExtendingItems relies on to skip keys whose entry has
        // already left the cache.
        UrlLevelCacheEntity result = null;

        if (pCacheKey == null) {
            throw new FoundationIllegalArgumentException("Cache key can not be null");
        }

        Cache.ValueWrapper element = cache.get(pCacheKey);
        if (element == null) {
            LOGGER.debug("URL Level cache entity was not found in cache for key {}", pCacheKey);
        } else {
            LOGGER.debug("URL Level cache entity found in cache for key {}", pCacheKey);
            result = (UrlLevelCacheEntity) element.get();
        }
        return result;
    }

    /**
     * Stores a {@link UrlLevelCacheEntity} with a given {@link com.galdalor.portal.foundation.business.caching.UrlLevelCacheKey} into a cache
     *
     * @param pCacheKey the cache key to use to store the cache entity. (Should be a {@link com.galdalor.portal.foundation.business.caching.UrlLevelCacheKey}
     * @param pUrlLevelCacheEntity the cache entity that needs to be put in a cache
     */
    @Override
    public void storeUrlLevelCacheEntity(UrlLevelCacheKey pCacheKey, UrlLevelCacheEntity pUrlLevelCacheEntity) {
        LOGGER.debug("storeUrlLevelCacheEntity({},<cacheEntity>)", pCacheKey);

        if (pCacheKey == null) {
            throw new FoundationIllegalArgumentException("URL Level Cache does not accept null cache keys");
        }
        if (pUrlLevelCacheEntity == null) {
            throw new FoundationIllegalArgumentException("URL Level Cache does not accept null cache entries");
        }

        // store the cached item
        cache.put(pCacheKey, pUrlLevelCacheEntity);

        // Index updates follow the put, so the key becomes reachable from uuid, reference and
        // portal lookups only once the entity is stored.
        updateMaps(pCacheKey, pUrlLevelCacheEntity);
    }

    @Override
    public void clearGModelCache() {
        gModelCache.clear();
    }

    private void updateMaps(UrlLevelCacheKey pCacheKey, UrlLevelCacheEntity pUrlLevelCacheEntity) {
        LOGGER.debug("updateMaps({},<cacheEntity>)", pCacheKey);
        // Only the root uuid goes into the portal set below; descendants are indexed by uuid and
        // reference only.
        Item rootItem = pUrlLevelCacheEntity.getRootItem();
        String rootUuid = rootItem.getUuid();

        updateUuidToCachekeyList(pCacheKey, rootUuid);

        ItemReference rootItemReference = new ItemReference(rootItem);
        // Lets invalidateUrlLevelCacheEntityForItemRef turn a published reference back into the
        // uuid whose keys must be evicted.
        this.itemReferenceToUuidMap.put(rootItemReference, rootItem.getUuid());

        Set<String> contextItemNameToUuidList;
        // The get-then-put runs under the map's monitor, so two threads storing the first root of
        // the same portal share one set.
        synchronized (this.contextItemNameToUuidListMap) {
            contextItemNameToUuidList = this.contextItemNameToUuidListMap.get(rootItem.getContextItemName());
            if (contextItemNameToUuidList == null) {
                contextItemNameToUuidList = Collections.synchronizedSet(new HashSet<String>());
                this.contextItemNameToUuidListMap.put(rootItem.getContextItemName(), contextItemNameToUuidList);
            }
        }
        // The add runs outside the monitor because the set itself is synchronized.
        contextItemNameToUuidList.add(rootUuid);

        // The same key is then registered under every descendant, so changing any nested item
        // evicts the whole page.
        updateMapsRecursivelyForChildren(pCacheKey, rootItem);
    }

    @Override
    public void handleCacheEntryRemoved(UrlLevelCacheKey cacheKey) {
        LOGGER.debug("handleCacheEntryRemoved({})", cacheKey);

        // the key is registered under the root uuid and under every child uuid
        for (Set<UrlLevelCacheKey> cachekeys : uuidToCachekeyListMap.values()) {
            // Only the index is touched; the cache is not evicted here, and sets emptied this way
            // stay in the map until their uuid is invalidated.
            cachekeys.remove(cacheKey);
        }
    }

    /**
     * Depth-first over container children; a non-container item ends the branch. Example: root R
     * holding A, which holds B, registers key K under R, A and B.
     */
    private void updateMapsRecursivelyForChildren(UrlLevelCacheKey cacheKey, Item item) {
        if (item instanceof BaseContainer) {
            BaseContainer baseContainer = (BaseContainer) item;
            for (Item childItem : baseContainer.getChildren()) {

                String childUuid = childItem.getUuid();
                updateUuidToCachekeyList(cacheKey, childUuid);

                ItemReference childItemReference = new ItemReference(childItem);
                this.itemReferenceToUuidMap.put(childItemReference, childUuid);

                updateMapsRecursivelyForChildren(cacheKey, childItem);
            }
        }
    }

    private void updateUuidToCachekeyList(UrlLevelCacheKey pCacheKey, String pUuid) {
        LOGGER.debug("updateUuidToCachekeyList({},{})", pCacheKey, pUuid);
        Set<UrlLevelCacheKey> cacheKeysForUuid = uuidToCachekeyListMap.get(pUuid);

        if (cacheKeysForUuid == null) {
            // create and publish
            cacheKeysForUuid = Collections.newSetFromMap(new ConcurrentHashMap<UrlLevelCacheKey, Boolean>());
            // If another thread published a set first, putIfAbsent returns it and this thread
            // adopts it, so neither thread's key is lost.
            Set<UrlLevelCacheKey> stored = uuidToCachekeyListMap.putIfAbsent(pUuid, cacheKeysForUuid);
            if (stored != null) {
                cacheKeysForUuid = stored;
            }
        }
        cacheKeysForUuid.add(pCacheKey);
    }

    @Override
    public void invalidateUrlLevelCacheEntityForItemUuid(String pUuid) {
        LOGGER.debug("invalidateUrlLevelCacheEntityForItemUuid uuid {}", pUuid);
        if (pUuid == null) {
            throw new FoundationIllegalArgumentException("uuid can not be null");
        }

        // Removing the uuid's entry before evicting means a repeat call finds nothing. Other uuids
        // keep listing the evicted keys: invalidating A in the R/A/B example evicts K, but R and B
        // still hold K until handleCacheEntryRemoved runs.
        Set<UrlLevelCacheKey> cachekeysForUuid = uuidToCachekeyListMap.get(pUuid);

        if (cachekeysForUuid != null) {
            uuidToCachekeyListMap.remove(pUuid);
            for (UrlLevelCacheKey cacheKey : cachekeysForUuid) {
                cache.evict(cacheKey);
            }
        }
    }

    @Override
    public void invalidateUrlLevelCacheEntities(List<String> uuidList) {
        if (uuidList == null) {
            throw new FoundationIllegalArgumentException("uuid list can not be null");
        }
        // Each uuid is handled on its own; a null element throws after the earlier uuids have
        // already been evicted.
        for (String uuid : uuidList) {
            invalidateUrlLevelCacheEntityForItemUuid(uuid);
        }
    }

    @Override
    public void invalidateUrlLevelCacheEntityForItem(Item pItem) {
        invalidateUrlLevelCacheEntityForItemUuid(pItem.getUuid());
    }

    @Override
    public void invalidateUrlLevelCacheEntityForItemRef(ItemRef pItemRef) {
        if (pItemRef == null) {
            throw new FoundationIllegalArgumentException("ItemRef can not be null");
        }
        // References that were never indexed are ignored, so invalidating an uncached item is a
        // no-op.
        ItemReference itemReference = new ItemReference(pItemRef.getContextItemName(),
                pItemRef.getItemName());
        if (this.itemReferenceToUuidMap.containsKey(itemReference)) {
            String uuid = this.itemReferenceToUuidMap.get(itemReference);
            invalidateUrlLevelCacheEntityForItemUuid(uuid);
        }
    }

    @Override
    public void invalidateUrlLevelCacheEntityForItemRefs(ItemRefs pItemRefs) {
        if (pItemRefs == null) {
            throw new FoundationIllegalArgumentException("ItemRefs list can not be null");
        }
        // Each reference is resolved separately, so unknown ones are skipped without affecting the
        // rest.
        for (ItemRef itemRef : pItemRefs) {
            invalidateUrlLevelCacheEntityForItemRef(itemRef);
        }
    }

    @Override
    public void invalidateUrlLevelCacheEntitiesForPortal(String portalName) {
        if (portalName == null) {
            throw new FoundationIllegalArgumentException("Portal name can not be null");
        }
        // The portal name is looked up as a context item name. Uuids stay in this set after
        // eviction, so invalidating the portal again only finds uuids with no remaining keys.
        Set<String> contextItemNameToUuidSet = this.contextItemNameToUuidListMap.get(portalName);
        if (contextItemNameToUuidSet != null) {
            // Iterating a Collections.synchronizedSet requires holding its monitor, which also
            // blocks concurrent adds from updateMaps during the loop.
            synchronized (contextItemNameToUuidSet) {
                for (String uuid : contextItemNameToUuidSet) {
                    invalidateUrlLevelCacheEntityForItemUuid(uuid);
                }
            }
        }
    }

    @Override
    public void invalidateCacheForExtensions(Item item) {
        // Uses the item's own context and name, which is the key addExtensionToGlobalModelCache
        // builds from the extended item, so this reaches the pages of every extension.
        ItemReference itemReference = new ItemReference(item.getContextItemName(), item.getName());
        Set<String> itemReferenceToExtensionsUuidSet =
                this.itemReferenceToExtensionsUuidSetMap.get(itemReference);
        if (itemReferenceToExtensionsUuidSet != null) {
            // Held for the whole loop because the set is a synchronized set being iterated.
            synchronized (itemReferenceToExtensionsUuidSet) {
                for (String uuid : itemReferenceToExtensionsUuidSet) {
                    invalidateUrlLevelCacheEntityForItemUuid(uuid);
                }
            }

        }
    }

    @Override
    public void addExtensionToGlobalModelCache(Item item) {
        // Extensions are indexed by the name of the item they extend, inside the base item's
        // context, so getExtendingItems and invalidateCacheForExtensions must look up with the
        // base item's context and name.
        ItemReference itemReference =
                new ItemReference(item.getExtendedItem().getContextItemName(), item.getExtendedItem().getName());

        Set<String> itemReferenceToExtensionsUuidSet =
                this.itemReferenceToExtensionsUuidSetMap.get(itemReference);

        if (itemReferenceToExtensionsUuidSet == null) {
            // create and publish
            itemReferenceToExtensionsUuidSet = Collections.synchronizedSet(new HashSet<String>());
            this.itemReferenceToExtensionsUuidSetMap
            .put(itemReference, itemReferenceToExtensionsUuidSet);
        }
        // Records the extending item's uuid under the base item's reference, so one base can
        // collect many extension uuids.
        itemReferenceToExtensionsUuidSet.add(item.getUuid());

    }

    @Override
    public List<UrlLevelCacheEntity> getExtendingItems(Item item) {
        // An item with no recorded extensions yields an empty list, never null.
        List<UrlLevelCacheEntity> result = new ArrayList<UrlLevelCacheEntity>();

        ItemReference itemReference = new ItemReference(item.getContextItemName(), item.getName());

        Set<String> itemReferenceToExtensionsUuidSet = this.itemReferenceToExtensionsUuidSetMap.get(itemReference);

        if (itemReferenceToExtensionsUuidSet != null) {
            synchronized (itemReferenceToExtensionsUuidSet) {
                for (String uuid : itemReferenceToExtensionsUuidSet) {
                    // Each extension uuid is resolved to its cache keys and each key is fetched;
                    // keys whose entry has been evicted return null and are skipped. An entity
                    // cached under a key shared by two extension uuids is added once per uuid.
                    Set<UrlLevelCacheKey> cachekeysForUuid = uuidToCachekeyListMap.get(uuid);
                    if (cachekeysForUuid != null) {
                        for (UrlLevelCacheKey cacheKey : cachekeysForUuid) {
                            UrlLevelCacheEntity entity = getUrlLevelCacheEntity(cacheKey);
                            if (entity != null) {
                                result.add(entity);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

}

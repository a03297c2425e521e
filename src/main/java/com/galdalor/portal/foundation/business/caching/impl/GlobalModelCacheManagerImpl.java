/*
 * Caches global-model entities per item UUID and depth, and content items per reference, in the
 * single Spring cache named globalModelCache. An AccessMapHandler keeps side indexes next to it:
 * context and item name to UUID, UUID to cache keys, extensions, link references and content
 * references. Writes go through the private addElementToCache, which stores the entry and then
 * refreshes those indexes. Reads either hit one key or fan out from a UUID through its recorded
 * keys. Invalidation by item, UUID, ItemRef or portal resolves UUIDs to keys through the handler,
 * and evicting an item key also evicts the content keys recorded for its cached item.
 */
package com.galdalor.portal.foundation.business.caching.impl;

import com.galdalor.portal.commons.api.caching.BackbaseCacheManager;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.GlobalModelCacheManager;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.domain.caching.GlobalModelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.ContentItem;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service("globalModelCacheManager")
public class GlobalModelCacheManagerImpl implements GlobalModelCacheManager {

    /**
     * Tags the entity type of a key so item and content entries can share one cache without
     * clashing; evictFromCache cascades to content references only for keys tagged with this
     * value.
     */
    public static final String ITEM_TYPE = "_item_";
    public static final String CONTENT_TYPE = "_content_";


    public static final String GLOBAL_MODEL_CACHE_NAME = "globalModelCache";
    private static final StrictLogger LOGGER =
            LoggerFactory.PS.logger(GlobalModelCacheManagerImpl.class);
    /**
     * Obtained once in the constructor and shared by item entities and ContentItems, which differ
     * only by key type.
     */
    private final Cache cache;
    private final AccessMapHandler accessMapHandler;

    @Autowired
    public GlobalModelCacheManagerImpl(@Qualifier("backbaseCacheManager") BackbaseCacheManager backbaseCacheManager,
                                       @Qualifier("accessMapHandler") AccessMapHandler pAccessMapHandler) {
        this.cache = backbaseCacheManager.getCache(GLOBAL_MODEL_CACHE_NAME);
        this.accessMapHandler = pAccessMapHandler;
    }

    @Override
    public GlobalModelCacheEntity getGlobalModelCacheEntity(Item item, int depth) {
        if (item == null) {
            throw new FoundationIllegalArgumentException("item cannot be null");
        }

        // The key uses the item's UUID, or the UUID registered for its context and name when the
        // UUID is blank; a miss returns null rather than throwing.
        GlobalModelCacheKey key = generateKeyForItem(item, depth);
        return getByKey(key);
    }

    @Override
    public Set<GlobalModelCacheEntity> getGlobalModelCacheEntitiesForType(String contextName, ItemType itemType) {
        Set<GlobalModelCacheEntity> result = new HashSet<>();
        // Every UUID registered under the context is checked, and getByUuidAndType keeps entities
        // of any depth whose cached item has the requested type.
        Map<String, String> namesToUuids = accessMapHandler.getItemNameToUuidMap(contextName);

        for (String uuid : namesToUuids.values()) {
            Set<GlobalModelCacheEntity> entities = getByUuidAndType(uuid, itemType);
            for (GlobalModelCacheEntity entity : entities) {
                if (entity != null) {
                    result.add(entity);
                }
            }
        }
        return result;
    }

    @Override
    public Set<GlobalModelCacheEntity> getGlobalModelCacheEntitiesOfExtendingItems(Item item) {
        Set<GlobalModelCacheEntity> result = new HashSet<>();

        // These are the UUIDs registered through addExtensionToCache for items extending this
        // item's name in the same context.
        Set<String> uuids = accessMapHandler.getKeysForExtensions(item.getContextItemName(), item.getName());
        if (uuids != null) {
            // The set's monitor is held while iterating, which only excludes other code that
            // synchronizes on the same set.
            synchronized (uuids) {
                for (String uuid : uuids) {
                    // getByUuid adds null for keys whose entry is no longer cached, hence the null
                    // check below.
                    Set<GlobalModelCacheEntity> entities = getByUuid(uuid);
                    for (GlobalModelCacheEntity entity : entities) {
                        if (entity != null) {
                            result.add(entity);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void addExtensionToCache(Item item) {
        // The UUID is filed under the extended item's name, so getExtendedItem must not return
        // null; invalidateCacheForExtensions later looks it up by that name.
        accessMapHandler.addExtensionForContextItemNameAndItemName(item.getContextItemName(), item.getExtendedItem().getName(), item.getUuid());
    }

    @Override
    public void invalidateCacheForExtensions(Item item) {
        String itemName = item.getName();
        String contextItemName = item.getContextItemName();
        Map<String, Set<String>> extensionsMap = accessMapHandler.getExtensionsMap(contextItemName);
        // A name with no registered extensions yields null and nothing is invalidated.
        Set<String> extensions = extensionsMap.get(itemName);
        if (extensions != null) {
            invalidateCachesByUuids(extensions);
        }
    }

    @Override
    public void updateGlobalModelCacheEntity(Item item, int depth, GlobalModelCacheEntity entityToCache) {
        if (item == null) {
            throw new FoundationIllegalArgumentException("Item that should contain the cache key can not be null!");
        }
        if (entityToCache == null) {
            throw new FoundationIllegalArgumentException("entityToCache cannot be null");
        }
        LOGGER.debug("updateGlobalModelCacheEntity({}({}),{},entityToCache)",
                new Object[]{item.getUuid(), item.getType(), Integer.valueOf(depth)});
        GlobalModelCacheKey key = generateKeyForItem(item, depth);
        // Unlike the public addElementToCache, an entry already cached under the same UUID, depth
        // and type is kept, not replaced.
        addElementToCacheIfNotExists(item, key, entityToCache);

    }

    private void addElementToCacheIfNotExists(Item item, GlobalModelCacheKey key, GlobalModelCacheEntity entityToCache) {
        LOGGER.debug("addElementToCacheIfNotExists({},{},entityToCache)", item.getType(), key);

        synchronized (key) {
            // check-then-add under the key lock so an existing entry is never overwritten
            if(cache.get(key) == null) {
                LOGGER.debug("not in cache, adding");
                addElementToCache(item, key, entityToCache);
            }
        }

    }

    @Override
    public void addElementToCache(Item item, int depth, GlobalModelCacheEntity globalModelCacheEntity) {
        GlobalModelCacheKey key = generateKeyForItem(item, depth);
        // Overwrites any existing entry for the key and refreshes the access indexes.
        addElementToCache(item, key, globalModelCacheEntity);
    }

    private void addElementToCache(Item item, GlobalModelCacheKey key, GlobalModelCacheEntity entityToCache) {
        LOGGER.debug("addElementToCache({},{},entityToCache)", item.getItemType(), key);
        synchronized (key) {
            // The entry is stored first; the index updates that follow are what later name
            // lookups, UUID-based invalidation and the content-reference cascade in evictFromCache
            // rely on.
            cache.put(key, entityToCache);
            accessMapHandler.updateUuidForContextItemNameAndItemName(item.getContextItemName(), item.getName(), key.getUuid());
            accessMapHandler.updateUuidToCacheKeyMap(key);
            // Only links get link references recorded, which invalidateCachesByItem uses to also
            // clear links pointing at an item.
            if (item instanceof Link) {
                accessMapHandler.updateLinkReferences((Link) item);
            }
            accessMapHandler.updateContentReferences(entityToCache.getCachedItem());
        }
    }

    @Override
    public void invalidateCachesByItem(Item item) {
        if (item == null) {
            throw new FoundationIllegalArgumentException("item cannot be null");
        }
        // The item's own keys go first, then the keys of every UUID the handler recorded as a link
        // reference for it.
        invalidateCacheByUuid(item.getUuid());

        Set<String> linkUuids = accessMapHandler.getLinkReferences(item.getUuid());
        if (!CollectionUtils.isEmpty(linkUuids)) {
            for (String linkUuid : linkUuids) {
                invalidateCacheByUuid(linkUuid);
            }
        }

    }

    @Override
    public void invalidateCachesByUuids(Collection<String> uuids) {
        if (uuids == null) {
            throw new FoundationIllegalArgumentException("uuids to invalidate can not be null!");
        }
        // Holds the caller's collection monitor for the whole loop, so writers that also
        // synchronize on it wait until every UUID is processed.
        synchronized (uuids) {
            for (String key : uuids) {
                invalidateCacheByUuid(key);
            }
        }
    }

    @Override
    public void invalidateCachesByItemRefs(ItemRefs itemRefs) {
        if (itemRefs == null) {
            throw new FoundationIllegalArgumentException("itemRefs to invalidate can not be null!");
        }
        for (ItemRef itemRef : itemRefs) {
            // Each reference is resolved through the context-and-name index, so only items that
            // were cached with that index updated can be found.
            String uuid = accessMapHandler.getUuidForContextItemNameAndItemName(itemRef.getContextItemName(), itemRef.getItemName());

            invalidateCacheByUuid(uuid);
        }
    }

    @Override
    public void invalidateCachesForPortal(String portalName) {
        // Each entry is invalidated and then removed through the iterator, which empties the
        // portal's name-to-UUID map without a ConcurrentModificationException.
        Map<String, String> secondLevelMap = accessMapHandler.getItemNameToUuidMap(portalName);
        synchronized (secondLevelMap) {
            Iterator<Map.Entry<String, String>> entryIterator = secondLevelMap.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, String> entry = entryIterator.next();
                invalidateCacheByUuid(entry.getValue());

                entryIterator.remove();
            }
        }
    }

    @Override
    public ContentItem getContentItem(String pReference) {
        ContentItem contentItem = null;

        GlobalModelCacheKey key = generateKeyForContentItem(pReference);
        // Content entries use their own key type, so a reference string never collides with an
        // item UUID key.
        Cache.ValueWrapper element = cache.get(key);
        if (element == null) {
            LOGGER.debug("Global Model cache entity was not found in cache for key {}", key);

        } else {
            LOGGER.debug("Global Model cache entity found in cache for key {}", key);
            contentItem = (ContentItem) element.get();

        }

        return contentItem;
    }

    @Override
    public void invalidateContentItem(String pReference) {
        GlobalModelCacheKey key = generateKeyForContentItem(pReference);
        evictFromCache(key);
    }

    @Override
    public void updateContentItem(ContentItem pContentItem) {
        if (pContentItem != null) {
            LOGGER.debug("Updating cache for ContentItem: {}", pContentItem.getReference());
            // Stored directly under its reference key; no access index is touched, so it is only
            // evicted by invalidateContentItem or by the cascade from an item that references it.
            cache.put(generateKeyForContentItem(pContentItem), pContentItem);
        } else {
            LOGGER.debug("Null ContentItem passed, not updating cache");
        }
    }

    /**
     * Example: an item with UUID null, context "portal" and name "home" at depth 2 takes the UUID
     * registered for portal/home; if none is registered the call throws, otherwise the key is
     * (that UUID, 2, _item_).
     */
    private GlobalModelCacheKey generateKeyForItem(Item item, int depth) {

        String itemUuid = item.getUuid();

        LOGGER.debug("generateKeyForItem({}({}), {}", new Object[]{itemUuid, item.getType(), Integer.valueOf(depth)});

        //if this item has no UUID, check to see if it has a contextItemName & name
        if (!StringUtils.hasText(itemUuid)) {
            itemUuid = accessMapHandler.getUuidForContextItemNameAndItemName(item.getContextItemName(), item.getName());
        }

        if (itemUuid == null) {
            throw new FoundationIllegalArgumentException("GlobalModelCache key could not be determined for the given item: " + item);
        }

        return new GlobalModelCacheKey(itemUuid, depth, ITEM_TYPE);
    }

    private GlobalModelCacheKey generateKeyForContentItem(final ContentItem pContentItem) {
        // Content keys always use depth -1, so two calls with the same reference build equal keys.
        return new GlobalModelCacheKey(pContentItem.getReference(), -1, CONTENT_TYPE);
    }

    private GlobalModelCacheKey generateKeyForContentItem(final String pReference) {
        return new GlobalModelCacheKey(pReference, -1, CONTENT_TYPE);
    }

    /**
     * Returns null on a miss, which callers treat as not cached.
     */
    private GlobalModelCacheEntity getByKey(GlobalModelCacheKey pGlobalModelCacheKey) {

        GlobalModelCacheEntity result = null;
        Cache.ValueWrapper element =  cache.get(pGlobalModelCacheKey);
        if (element != null) {
            LOGGER.debug("Global Model cache entity found in cache for key {}", pGlobalModelCacheKey);
            result= (GlobalModelCacheEntity)element.get();
        } else {
            LOGGER.debug("Global Model cache entity was not found in cache for key {}", pGlobalModelCacheKey);
        }

        return result;
    }

    /**
     * One lookup per recorded key, so stale keys contribute a single null to the set.
     */
    private Set<GlobalModelCacheEntity> getByUuid(String pUuid) {

        Set<GlobalModelCacheKey> cacheKeys = accessMapHandler.getCacheKeys(pUuid);

        Set<GlobalModelCacheEntity> entities = new HashSet<>();

        for (GlobalModelCacheKey cacheKey : cacheKeys) {
            entities.add(getByKey(cacheKey));
        }
        return entities;
    }

    private Set<GlobalModelCacheEntity> getByUuidAndType(String pUuid, ItemType pType) {

        Set<GlobalModelCacheKey> cacheKeys = accessMapHandler.getCacheKeys(pUuid);
        Set<GlobalModelCacheEntity> entities = new HashSet<>();
        for (GlobalModelCacheKey cacheKey : cacheKeys) {
            GlobalModelCacheEntity entity = getByKey(cacheKey);
            if (entity != null) {
                // Missing entries are skipped before the type comparison so getCachedItem is never
                // called on null.
                if (entity.getCachedItem().getItemType().equals(pType)) {
                    entities.add(entity);
                }
            }
        }
        return entities;
    }

    /**
     * Every key recorded for the UUID, whatever its depth or type, is evicted, and the key's UUID
     * is dropped from the handler's UUID-to-keys map.
     */
    private void invalidateCacheByUuid(String pUuid) {
        Set<GlobalModelCacheKey> cacheKeys = accessMapHandler.getCacheKeys(pUuid);

        for (GlobalModelCacheKey cacheKey : cacheKeys) {

            evictFromCache(cacheKey);


            accessMapHandler.removeFromUuidToCacheKeysMap(cacheKey.getUuid());

        }

    }


    private void evictFromCache(GlobalModelCacheKey pCacheKey) {

        LOGGER.debug("Evicting element from cache for key: {}", pCacheKey);

        // If this is an item type
        if (pCacheKey.getEntityType().equals(ITEM_TYPE)){

            // The entry is read before cache.evict because afterwards its cached item, and so the
            // UUID its content references are filed under, can no longer be found.
            GlobalModelCacheEntity entity = getByKey(pCacheKey);

            if (entity != null) {

                String uuid = entity.getCachedItem().getUuid();
                // Check for any references
                Collection<String> contentReferences = accessMapHandler.getContentReferences(uuid);

                if (contentReferences != null) {
                    LOGGER.debug("Evicting any content references for item {}, total amount: {}", entity.getCachedItem().getName(), contentReferences.size());
                    // Invalidate
                    for (String contentReference : contentReferences) {
                        // Content keys take only the direct eviction path, so this recursion goes
                        // one level deep.
                        evictFromCache(generateKeyForContentItem(contentReference));
                    }
                    // Also remove the set
                    accessMapHandler.removeContentReferences(uuid);

                }
            }
        }

        // Runs for both key types, including item keys whose entry was already missing.
        cache.evict(pCacheKey);
    }

}

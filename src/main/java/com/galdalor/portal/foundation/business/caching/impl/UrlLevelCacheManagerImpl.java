/*
 * Caches request-level entities under a key built from the requested URL, authorities, URL state
 * and locale, and keeps in-memory indexes so that entries can be evicted by item UUID, item
 * reference, context item name or extended item. Storing an entity puts it in the Spring cache and
 * then walks the root item and every nested container, recording which cache keys hold each UUID
 * and which UUID each reference names. Every invalidation method resolves its input to UUIDs and
 * funnels into invalidateUrlLevelCacheEntityForItemUuid, which evicts every key recorded for that
 * UUID. The second cache is only ever cleared here.
 */
package com.galdalor.portal.foundation.business.caching.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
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

/**
 * UrlLevelCacheManagerImpl
 * <p/>
 * UrlLevelCacheEntities are indexed in the Foundation cache on a UrlLevelCacheKey object, and there are also
 * reference maps such as {@link #uuidToCachekeyListMap} and {@link #contextItemNameToUuidListMap}. The
 * {@link #uuidToCachekeyListMap} allows to find the UrlLevelCacheEntity objects when the UUID of an item is known.
 * The {@link #contextItemNameToUuidListMap} allows to find the UUIDs of the cached root items for a contextItemName.
 */
@Service("urlLevelCacheManager")
public class UrlLevelCacheManagerImpl implements UrlLevelCacheManager {

    /**
     * Name under which the provider supplies the cache holding UrlLevelCacheEntity values keyed by
     * UrlLevelCacheKey.
     */
    public static final String URL_LEVEL_CACHE_NAME = "urlLevelCache";

    /**
     * Name of the second cache; this class does nothing with it except clear it.
     */
    public static final String GMODEL_CACHE_NAME = "gModelCache";

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(UrlLevelCacheManagerImpl.class);

    private final Cache cache;

    private final Cache gModelCache;

    /**
     * Maps the UUID of a root item or of any descendant to every cache key whose entity contains
     * that item, so one changed widget can evict every page that embeds it.
     */
    private ConcurrentHashMap<String, Set<UrlLevelCacheKey>> uuidToCachekeyListMap = new ConcurrentHashMap<>();

    /**
     * Maps a root item's context item name to the root UUIDs stored under it;
     * invalidateUrlLevelCacheEntitiesForPortal reads it with a portal name.
     */
    private final Map<String, Set<String>> contextItemNameToUuidListMap = new ConcurrentHashMap<>();

    /**
     * Maps a (context item name, name) reference to a UUID, for roots and descendants alike; a
     * later store with the same reference overwrites the UUID.
     */
    private final Map<ItemReference, String> itemReferenceToUuidMap = new ConcurrentHashMap<>();

    /**
     * Maps a base item's reference to the UUIDs of items that extend it; filled only by
     * addExtensionToGlobalModelCache.
     */
    private final Map<ItemReference, Set<String>> itemReferenceToExtensionsUuidSetMap = new ConcurrentHashMap<>();


    @Autowired
    public UrlLevelCacheManagerImpl(@Qualifier("foundationCacheProvider")
                                    final FoundationCacheProvider foundationCacheProvider) {
        cache = foundationCacheProvider.getOrCreateCache(URL_LEVEL_CACHE_NAME);
        gModelCache = foundationCacheProvider.getOrCreateCache(GMODEL_CACHE_NAME);
        LOGGER.debug("Cache manager initialized.");
    }

    @Override
    public boolean isCacheable(final Item item) {
        // An item without cache meta data yields false rather than failing; otherwise the static
        // flag decides.
        boolean isCacheable = false;
        ItemCacheMetaData itemCacheMetaData = item.getItemCacheMetaData();

        if (itemCacheMetaData == null) {
            LOGGER.debug("Item is not cacheable since it did not have any cache meta data. Item: {}", item);
        } else {
            isCacheable = itemCacheMetaData.isStatic();
        }

        return isCacheable;
    }

    /**
     * The key comes from the thread-local request context, so this must run on the thread serving
     * the request; two requests that differ only in locale get different keys.
     */
    @Override
    public UrlLevelCacheKey generateCacheKey() {
        // Get cache key properties from context
        final RequestContext requestContext = ThreadLocalRequestContext.getContext();
        // Create cache key
        return new UrlLevelCacheKey(requestContext.getOriginalRequestedUrl(),
                requestContext.getAuthoritiesCacheKey(),
                requestContext.getUrlToStateCacheKey(),
                requestContext.getLocale());
    }

    @Override
    public UrlLevelCacheEntity getUrlLevelCacheEntity(final UrlLevelCacheKey pCacheKey) {
        UrlLevelCacheEntity result = null;
        if (pCacheKey == null) {
            throw new FoundationIllegalArgumentException("Cache key can not be null");
        }

        // Spring's Cache.get returns null on a miss, so null here means not cached and the method
        // returns null.
        Cache.ValueWrapper element = cache.get(pCacheKey);

        if (element == null) {
            LOGGER.debug("URL Level cache entity was not found in cache for key {}", pCacheKey);
        } else {
            LOGGER.debug("URL Level cache entity found in cache for key {}", pCacheKey);
            // The cast relies on this cache holding only UrlLevelCacheEntity values under these
            // keys.
            result = (UrlLevelCacheEntity) element.get();
        }
        return result;
    }

    @Override
    public void storeUrlLevelCacheEntity(final UrlLevelCacheKey pCacheKey,
                                         final UrlLevelCacheEntity pUrlLevelCacheEntity) {
        LOGGER.debug("storeUrlLevelCacheEntity({},<cacheEntity>)", pCacheKey);
        if (pCacheKey == null) {
            throw new FoundationIllegalArgumentException("URL Level Cache does not accept null cache keys");
        }

        if (pUrlLevelCacheEntity == null) {
            throw new FoundationIllegalArgumentException("URL Level Cache does not accept null cache entries");
        }

        // The entity is cached first and indexed afterwards; only once updateMaps has recorded the
        // key can a UUID-based invalidation find and evict it.
        cache.put(pCacheKey, pUrlLevelCacheEntity);
        updateMaps(pCacheKey, pUrlLevelCacheEntity);
    }

    @Override
    public void clearGModelCache() {
        gModelCache.clear();
    }

    private void updateMaps(final UrlLevelCacheKey pCacheKey,
                            final UrlLevelCacheEntity pUrlLevelCacheEntity) {

        LOGGER.debug("updateMaps({},<cacheEntity>)", pCacheKey);

        // The root item must be present; its UUID is indexed here and its descendants by the
        // recursive walk.
        Item rootItem = pUrlLevelCacheEntity.getRootItem();
        String rootUuid = rootItem.getUuid();

        updateUuidToCachekeyList(pCacheKey, rootUuid);
        ItemReference rootItemReference = new ItemReference(rootItem);
        itemReferenceToUuidMap.put(rootItemReference, rootItem.getUuid());

        // where UUID list is null, create it
        Set<String> contextItemNameToUuidList = contextItemNameToUuidListMap.get(rootItem.getContextItemName());
        // A fresh concurrent set is offered with putIfAbsent; if another thread stored one first,
        // that set is used, so no root UUID added by either thread is lost.
        if (contextItemNameToUuidList == null) {
            contextItemNameToUuidList = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
            Set<String> stored = contextItemNameToUuidListMap.putIfAbsent(rootItem.getContextItemName(), contextItemNameToUuidList);
            if (stored != null) {
                contextItemNameToUuidList = stored;
            }
        }

        // Set semantics make storing the same root again add nothing.
        contextItemNameToUuidList.add(rootUuid);

        // execute recursion
        updateMapsRecursivelyForChildren(pCacheKey, rootItem);
    }

    /** {@inheritDoc} */
    @Override
    public void handleCacheEntryRemoved(UrlLevelCacheKey cacheKey) {

        LOGGER.debug("handleCacheEntryRemoved({})", cacheKey);

        // Every UUID's key set is scanned, but the loop stops at the first set that held the key;
        // other UUIDs that recorded the same key, such as the root's children, keep it.
        for (Set<UrlLevelCacheKey> cachekeys : uuidToCachekeyListMap.values()) {
            if (cachekeys.remove(cacheKey)) {
                return;
            }
        }
    }

    private void updateMapsRecursivelyForChildren(final UrlLevelCacheKey cacheKey, final Item item) {

        // Only containers have children, so the walk stops at leaves. Example: a root page holding
        // container A with widget B records key K under the root, A and B, so invalidating any of
        // the three evicts K.
        if (item instanceof BaseContainer) {
            BaseContainer baseContainer = (BaseContainer) item;

            for (Item childItem : baseContainer.getChildren()) {
                String childUuid = childItem.getUuid();

                updateUuidToCachekeyList(cacheKey, childUuid);
                ItemReference childItemReference = new ItemReference(childItem);
                itemReferenceToUuidMap.put(childItemReference, childUuid);

                updateMapsRecursivelyForChildren(cacheKey, childItem);
            }
        }
    }

    private void updateUuidToCachekeyList(final UrlLevelCacheKey pCacheKey, final String pUuid) {

        LOGGER.debug("updateUuidToCachekeyList({},{})", pCacheKey, pUuid);

        // where key list is null, create it
        Set<UrlLevelCacheKey> cacheKeysForUuid = uuidToCachekeyListMap.get(pUuid);
        // Same putIfAbsent pattern as for the context map: if another thread stored a set first,
        // that set is used so neither thread's key is lost.
        if (cacheKeysForUuid == null) {
            cacheKeysForUuid = Collections.newSetFromMap(new ConcurrentHashMap<UrlLevelCacheKey, Boolean>());
            Set<UrlLevelCacheKey> stored = uuidToCachekeyListMap.putIfAbsent(pUuid, cacheKeysForUuid);
            if (stored != null) {
                cacheKeysForUuid = stored;
            }
        }
        // add
        cacheKeysForUuid.add(pCacheKey);
    }

    @Override
    public void invalidateUrlLevelCacheEntityForItemUuid(final String pUuid) {
        LOGGER.debug("invalidateUrlLevelCacheEntityForItemUuid uuid {}", pUuid);

        if (pUuid == null) {
            throw new FoundationIllegalArgumentException("uuid can not be null");
        }

        // Example: if widget B's UUID lists keys K1 and K2 from two different pages, both entries
        // are evicted.
        Set<UrlLevelCacheKey> cachekeysForUuid = uuidToCachekeyListMap.get(pUuid);

        if (cachekeysForUuid != null) {
            // remove from list
            uuidToCachekeyListMap.remove(pUuid);

            // evict cache entities using above keys
            for (UrlLevelCacheKey cacheKey : cachekeysForUuid) {
                cache.evict(cacheKey);
            }
        }
    }

    @Override
    public void invalidateUrlLevelCacheEntities(final List<String> uuidList) {
        // A null list is rejected here; a null element reaches the per-UUID method and is rejected
        // there.
        if (uuidList == null) {
            throw new FoundationIllegalArgumentException("uuid list can not be null");
        }

        for (String uuid : uuidList) {
            invalidateUrlLevelCacheEntityForItemUuid(uuid);
        }
    }

    @Override
    public void invalidateUrlLevelCacheEntityForItem(final Item pItem) {
        // Only the item's UUID is used, so any entity containing an item with that UUID is
        // evicted.
        invalidateUrlLevelCacheEntityForItemUuid(pItem.getUuid());
    }

    @Override
    public void invalidateUrlLevelCacheEntityForItemRef(final ItemRef pItemRef) {
        if (pItemRef == null) {
            throw new FoundationIllegalArgumentException("ItemRef can not be null");
        }

        // The reference is built from the context item name and item name, matching references
        // recorded in updateMaps; a reference never stored is silently ignored.
        ItemReference itemReference = new ItemReference(pItemRef.getContextItemName(), pItemRef.getItemName());

        if (itemReferenceToUuidMap.containsKey(itemReference)) {
            String uuid = itemReferenceToUuidMap.get(itemReference);
            invalidateUrlLevelCacheEntityForItemUuid(uuid);
        }
    }

    @Override
    public void invalidateUrlLevelCacheEntityForItemRefs(final ItemRefs pItemRefs) {
        if (pItemRefs == null) {
            throw new FoundationIllegalArgumentException("ItemRefs list can not be null");
        }

        // Each ref is resolved independently; a null element is rejected by
        // invalidateUrlLevelCacheEntityForItemRef.
        for (ItemRef itemRef : pItemRefs) {
            invalidateUrlLevelCacheEntityForItemRef(itemRef);
        }
    }

    @Override
    public void invalidateUrlLevelCacheEntitiesForPortal(final String portalName) {
        if (portalName == null) {
            throw new FoundationIllegalArgumentException("Portal name can not be null");
        }

        // The portal name is used directly as the context item name key. The UUID set stays in the
        // map, so repeating the call re-checks the same UUIDs and finds no keys for those already
        // invalidated.
        Set<String> contextItemNameToUuidSet = contextItemNameToUuidListMap.get(portalName);

        if (contextItemNameToUuidSet != null) {

            // Invalidate UUID list
            for (String uuid : contextItemNameToUuidSet) {
                invalidateUrlLevelCacheEntityForItemUuid(uuid);
            }
        }
    }

    @Override
    public void invalidateCacheForExtensions(final Item item) {
        // The item's own reference is used here, so it finds extensions registered against it as
        // their extended item.
        ItemReference itemReference = new ItemReference(item.getContextItemName(), item.getName());

        Set<String> itemReferenceToExtensionsUuidSet = itemReferenceToExtensionsUuidSetMap.get(itemReference);
        if (itemReferenceToExtensionsUuidSet != null) {
            for (String uuid : itemReferenceToExtensionsUuidSet) {
                invalidateUrlLevelCacheEntityForItemUuid(uuid);
            }
        }
    }

    @Override
    public void addExtensionToGlobalModelCache(final Item item) {
        // The reference is built from the extended item's context and name, so a later lookup by
        // the base item's context item name and name finds the UUIDs of everything extending it.
        ItemReference itemReference =
                new ItemReference(item.getExtendedItem().getContextItemName(), item.getExtendedItem().getName());

        // The inner set is created on first registration for this base item; later extensions add
        // to the same set.
        Set<String> itemReferenceToExtensionsUuidSet = itemReferenceToExtensionsUuidSetMap.get(itemReference);
        if (itemReferenceToExtensionsUuidSet == null) {
            itemReferenceToExtensionsUuidSet = new HashSet<>();
            itemReferenceToExtensionsUuidSetMap.put(itemReference, itemReferenceToExtensionsUuidSet);
        }

        itemReferenceToExtensionsUuidSet.add(item.getUuid());
    }

    @Override
    public List<UrlLevelCacheEntity> getExtendingItems(final Item item) {
        // The result holds the live cached entities of every item extending the given one,
        // collected through the extension map and then the UUID index.
        List<UrlLevelCacheEntity> result = new ArrayList<>();

        ItemReference itemReference = new ItemReference(item.getContextItemName(), item.getName());
        Set<String> itemReferenceToExtensionsUuidSet = itemReferenceToExtensionsUuidSetMap.get(itemReference);

        if (itemReferenceToExtensionsUuidSet != null) {
            for (String uuid : itemReferenceToExtensionsUuidSet) {
                // An extension that was registered but never stored as part of a cached entity has
                // no keys and contributes nothing.
                Set<UrlLevelCacheKey> cachekeysForUuid = uuidToCachekeyListMap.get(uuid);

                if (cachekeysForUuid != null) {
                    for (UrlLevelCacheKey cacheKey : cachekeysForUuid) {
                        // Keys whose entries were evicted since indexing return null and are
                        // skipped, so the result can be shorter than the number of recorded keys.
                        UrlLevelCacheEntity entity = getUrlLevelCacheEntity(cacheKey);
                        if (entity != null) {
                            result.add(entity);
                        }
                    }
                }
            }
        }

        return result;
    }

}

package com.galdalor.portal.foundation.business.caching.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Link;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Class to organize the map structures needed by the global model cache implementation.
 */
@Service("accessMapHandler")
final class AccessMapHandler {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AccessMapHandler.class);

    /**
     * Maps a context item name to a map from item name to uuid. The inner maps are created on
     * demand and are synchronized.
     */
    private final Map<String, Map<String, String>> contextNameToItemNameToUuidMap;
    /**
     * Maps a context item name to a map from item name to a set of extension keys. Both inner
     * levels are synchronized.
     */
    private final Map<String, Map<String, Set<String>>> uuidFromExtendedItemNames;
    /**
     * Maps a referenced item uuid to the uuids of the Links pointing at it. These maps are plain
     * HashMaps with no locking of their own.
     */
    private final Map<String, Set<String>> itemUuidToReferencingLinkUuidsMap;
    /**
     * Maps a conceptual item uuid to every GlobalModelCacheKey stored for it, for example one key
     * per revision. This lets invalidation find all of the entries.
     */
    private final Map<String, Set<GlobalModelCacheKey>> uuidToCacheKeysMap;
    /**
     * Maps an item uuid to the content item references found in its whole subtree.
     */
    private final Map<String, Set<String>> uuidToContentReferencesMap;
    private final ItemHelper itemHelper;

    @Autowired
    protected AccessMapHandler(@Qualifier("itemHelper") ItemHelper pItemHelper) {
        this.itemHelper = pItemHelper;

        contextNameToItemNameToUuidMap = new HashMap<String, Map<String, String>>(50);
        uuidFromExtendedItemNames = new HashMap<String, Map<String, Set<String>>>(100);
        itemUuidToReferencingLinkUuidsMap = new HashMap<String, Set<String>>(100);
        uuidToCacheKeysMap = new HashMap<String, Set<GlobalModelCacheKey>>(100);
        uuidToContentReferencesMap = new HashMap<String, Set<String>>(100);
    }

    /**
     * Get the uuid for a given context item name, item name combination.
     * 
     * @param pContextItemName
     *            context item name
     * @param pName
     *            item name
     * @return a Uuid String, or null if the key does not exist in the map
     */
    protected String getUuidForContextItemNameAndItemName(String pContextItemName, String pName) {
        // The map is created if absent, so this lookup never adds a null check but may grow the
        // outer map.
        Map<String, String> contextItemNameToUuidMap = getItemNameToUuidMap(pContextItemName);
        return contextItemNameToUuidMap.get(pName);
    }

    /**
     * Returns all keys that may match with a given pName.
     * 
     * @param pContextItemName
     *            e.g. Link
     * @param pName
     *            e.g. Listings
     * @return all keys that may match with a given pName, or null if there are none
     */
    protected Set<String> getKeysForExtensions(String pContextItemName, String pName) {
        // Returns null, not an empty set, when nothing is registered for the name. Callers must
        // check for null.
        Map<String, Set<String>> extensionsMap = getExtensionsMap(pContextItemName);
        return extensionsMap.get(pName);
    }

    /**
     * Maps a context item name, item name combination to an UUID.
     * 
     * @param pContextItemName
     *            e.g. Link
     * @param pName
     *            e.g. Listings
     * @param pUuid
     *            e.g. UUID of the conceptual item that can be referenced using the combination of pContextItemName and
     *            pName
     */
    protected void updateUuidForContextItemNameAndItemName(String pContextItemName, String pName, String pUuid) {
        Map<String, String> itemNameMap = getItemNameToUuidMap(pContextItemName);
        itemNameMap.put(pName, pUuid);
    }

    /**
     * Add a key for a given uuid to the uuidToCacheKeysMap
     * 
     * @param pGlobalModelCacheKey
     *            key for uuid
     */
    protected void updateUuidToCacheKeyMap(GlobalModelCacheKey pGlobalModelCacheKey) {
        // Read, create and put happen without a lock. The put is needed because a freshly created
        // set is not yet in the map.
        Set<GlobalModelCacheKey> cacheKeysForUuid = uuidToCacheKeysMap.get(pGlobalModelCacheKey.getUuid());
        if (cacheKeysForUuid == null) {
            cacheKeysForUuid = new HashSet<GlobalModelCacheKey>();
        }
        cacheKeysForUuid.add(pGlobalModelCacheKey);
        uuidToCacheKeysMap.put(pGlobalModelCacheKey.getUuid(), cacheKeysForUuid);
    }

    /**
     * Get all cache keys for a given uuid
     * 
     * @param pUuid
     *            uuid of conceptual Item
     * @return set containing zero or more cache keys
     */
    protected Set<GlobalModelCacheKey> getCacheKeys(String pUuid) {
        // Returns a shared immutable empty set when no keys exist. Callers must not add to it.
        Set<GlobalModelCacheKey> cacheKeys = uuidToCacheKeysMap.get(pUuid);
        if (cacheKeys == null) {
            return Collections.emptySet();
        }
        return cacheKeys;
    }

    /**
     * removes the set of GlobalModelCacheKeys associated with a UUID of a conceptual Item.
     * 
     * @param pUuid
     *            uuid of conceptual Item
     */
    protected void removeFromUuidToCacheKeysMap(String pUuid) {
        uuidToCacheKeysMap.remove(pUuid);
    }

    /**
     * Adds an extension to the system, so we can map from the item name of this extended item to one or more cache keys
     * 
     * @param pContextItemName
     *            The type of extension point for which an extension is being made
     * @param pName
     *            The name of the extension point within the extension point type
     * @param pKey
     *            Key to add
     */
    protected void addExtensionForContextItemNameAndItemName(String pContextItemName, String pName, String pKey) {
        // The check-then-create runs under the inner map's lock, so two concurrent callers end up
        // sharing one set.
        Map<String, Set<String>> extensionsMap = getExtensionsMap(pContextItemName);

        Set<String> extensions;
        synchronized (extensionsMap) {
            extensions = extensionsMap.get(pName);
            if (extensions == null) {
                extensions = Collections.synchronizedSet(new HashSet<String>());
                extensionsMap.put(pName, extensions);
            }
        }
        // This is done outside the lock; the set is itself synchronized. Duplicate keys collapse.
        extensions.add(pKey);
    }

    /**
     * Update the uuidToReferencingLinkUuidsMap with links.
     * <p>
     * Key is the itemRef's uuid, value are the Link uuids.
     * </p>
     * <p>
     * If there is no set of references for the itemRef's uuid yet, then this method will create it first.
     * </p>
     * 
     * @param pLink
     *            a Link object
     */
    public void updateLinkReferences(Link pLink) {
        String referencedItemUuid = pLink.getItemRef();

        // A link with a null or blank itemRef references nothing and is skipped.
        if (StringUtils.hasText(referencedItemUuid)) {

            // Get the UUIDs of the links referencing this item
            Set<String> referencingLinkUuids = getLinkReferences(referencedItemUuid);

            // Initialize references for this item
            if (referencingLinkUuids == null) {
                // The new set is put into the map before the uuid is added, so later calls see the
                // same instance.
                referencingLinkUuids = new HashSet<String>(3);
                itemUuidToReferencingLinkUuidsMap.put(referencedItemUuid, referencingLinkUuids);
            }

            // Add the link's uuid to the existing references
            String linkUuid = pLink.getUuid();
            // A null link uuid would be stored as a null element here.
            referencingLinkUuids.add(linkUuid);
        }
    }

    /**
     * get a set containing one or more link references for a given UUID
     * 
     * @param pUuid
     *            uuid of conceptual Item
     * @return set containing the link uuids for the given pUuid, or null if there are none
     */
    protected Set<String> getLinkReferences(String pUuid) {
        return itemUuidToReferencingLinkUuidsMap.get(pUuid);
    }

    /**
     * get a set containing one or more content references for a given UUID
     * 
     * @param pUuid
     *            uuid of conceptual Item
     * @return set containing the content uuids for the given pUuid, or null if there are none
     */
    protected Set<String> getContentReferences(String pUuid) {
        return uuidToContentReferencesMap.get(pUuid);
    }

    /**
     * Remove the content references stored for a given UUID of a conceptual item
     * 
     * @param pUUID
     *            UUID of a conceptual item
     */
    protected void removeContentReferences(String pUUID) {
        uuidToContentReferencesMap.remove(pUUID);
    }

    /**
     * Add a new set with the content references for a conceptual item to the uuidToContentReferencesMap, linked to the
     * uuid of the item
     * 
     * @param pItem
     *            conceptual Item
     */
    public void updateContentReferences(Item pItem) {
        // A fresh set replaces any earlier one, so references that are no longer present disappear
        // rather than accumulating.
        Set<String> contentReferences = new HashSet<String>();
        updateContentReferences(pItem, contentReferences);
        uuidToContentReferencesMap.put(pItem.getUuid(), contentReferences);
    }

    /**
     * recursively navigate down the item tree and collect all references to content items
     * 
     * @param pItem
     *            item to search through
     * @param pContentReferences
     *            set of content item uuids
     */
    private void updateContentReferences(Item pItem, Set<String> pContentReferences) {
        // Walks the tree depth-first, collecting references into one shared set, so duplicates
        // across children collapse. The recursion depth follows the container depth.
        LOGGER.debug("Adding content references for Item {} ", pItem.getName());
        Collection<String> contentReferences = itemHelper.getContentItemReferencesWithInheritance(pItem);
        LOGGER.debug("Number of content references: {} ", contentReferences.size());

        pContentReferences.addAll(contentReferences);

        if (pItem instanceof BaseContainer) {
            BaseContainer baseContainer = (BaseContainer) pItem;
            Collection<Item> childItems = baseContainer.getChildren();
            LOGGER.debug("Item is a basecontainer, processing children: {}", childItems.size());

            for (Item child : childItems) {
                updateContentReferences(child, pContentReferences);
            }
        } else {
            LOGGER.debug("Item is not a basecontainer, not processing children");
        }
    }

    /**
     * Gets the item name to uuid map for the provided context item name, creating it if it does not exist yet.
     * 
     * @param pContextItemName
     *            The context name of the {@link com.galdalor.portal.foundation.domain.conceptual.Item}
     * @return The map of item name to uuid for the given context item name
     */
    protected synchronized Map<String, String> getItemNameToUuidMap(String pContextItemName) {
        Map<String, String> itemNameMap = contextNameToItemNameToUuidMap.get(pContextItemName);

        if (itemNameMap == null) {
            itemNameMap = Collections.synchronizedMap(new HashMap<String, String>(5000));
            contextNameToItemNameToUuidMap.put(pContextItemName, itemNameMap);
        }
        return itemNameMap;
    }

    /**
     * @param pContextItemName
     *            The context name of the {@link com.galdalor.portal.foundation.domain.conceptual.Item}
     * @return Map of name to extension keys for the given context item name
     */
    protected synchronized Map<String, Set<String>> getExtensionsMap(String pContextItemName) {
        Map<String, Set<String>> extensionsMap = uuidFromExtendedItemNames.get(pContextItemName);
        if (extensionsMap == null) {
            extensionsMap = Collections.synchronizedMap(new HashMap<String, Set<String>>(5000));
            uuidFromExtendedItemNames.put(pContextItemName, extensionsMap);
        }
        return extensionsMap;
    }
}

package com.galdalor.portal.foundation.business.caching.impl;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * In memory storage for keeping track of which cached elements are related to
 * each model object. Also contains lists of 'soft links' between components.
 * 
 */
@Service("accessMapHandler")
final class AccessMapHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(AccessMapHandler.class);

  /**
   * Map from all contexts that contain items to a map of the items names to
   * their uuids.
   * 
   */
  private final Map<String, Map<String, String>> contextNameToItemNameToUuidMap;

  /**
   * Map from all contexts to a map of extended items as they are referenced by
   * their names to a set of all of their cache keys.
   * 
   */
  private final Map<String, Map<String, Set<String>>> uuidFromExtendedItemNames;

  /**
   * Map from items to all links referencing those items.
   * 
   */
  private final Map<String, Set<String>> itemUuidToReferencingLinkUuidsMap;

  /**
   * Map from an item's uuid to all the keys belonging to the cache entries
   * that have has been affected by changes to the item.
   * 
   */
  private final Map<String, Set<GlobalModelCacheKey>> uuidToCacheKeysMap;

  /**
   * Map from the uuid key of Items (ContainerItems) to a collection of
   * references to Content. The latter are the UUID's of the contents that are
   * used by this Item (and all its nested children, if any).
   * 
   */
  private final Map<String, Set<String>> uuidToContentReferencesMap;

  private final ItemHelper itemHelper;

  /**
   * Constructor.
   * 
   * @param pItemHelper
   *            a shared instance of the ItemHelper class
   */
  @Autowired
  protected AccessMapHandler(@Qualifier("itemHelper") ItemHelper pItemHelper) {
    itemHelper = pItemHelper;
    // The outer maps are plain HashMaps; the two per-context maps are guarded by the synchronized
    // getters below, the others by nothing here.
    contextNameToItemNameToUuidMap = new HashMap<String, Map<String, String>>(50);
    uuidFromExtendedItemNames = new HashMap<String, Map<String, Set<String>>>(100);
    itemUuidToReferencingLinkUuidsMap = new HashMap<String, Set<String>>(100);
    uuidToCacheKeysMap = new HashMap<String, Set<GlobalModelCacheKey>>(100);
    uuidToContentReferencesMap = new HashMap<String, Set<String>>(100);
  }

  protected String getUuidForContextItemNameAndItemName(String pContextName, String pName) {
    Map<String, String> uuidFromItemName = getItemNameToUuidMap(pContextName);
    return uuidFromItemName.get(pName);
  }

  protected Set<String> getKeysForExtensions(String pContextName, String pName) {
    Map<String, Set<String>> extensionMap = getExtensionsMap(pContextName);
    return extensionMap.get(pName);
  }

  protected void updateUuidForContextItemNameAndItemName(String pContextName, String pItemName, String pItemUuid) {
    Map<String, String> uuidFromItemName = getItemNameToUuidMap(pContextName);
    uuidFromItemName.put(pItemName, pItemUuid);
  }

  protected void updateUuidToCacheKeyMap(GlobalModelCacheKey pKey) {
    // Keys are grouped by the uuid each key carries, so one item may own many cache keys.
    Set<GlobalModelCacheKey> set = uuidToCacheKeysMap.get(pKey.getUuid());
    if (set == null) {
      set = new HashSet<GlobalModelCacheKey>();
    }
    set.add(pKey);
    uuidToCacheKeysMap.put(pKey.getUuid(), set);
  }

  protected Set<GlobalModelCacheKey> getCacheKeys(String pUuid) {
    Set<GlobalModelCacheKey> cacheKeys = uuidToCacheKeysMap.get(pUuid);
    // An empty set stands in for an unknown uuid, so callers can iterate without a null check.
    return cacheKeys == null ? Collections.<GlobalModelCacheKey> emptySet() : cacheKeys;
  }

  protected void removeFromUuidToCacheKeysMap(String pUuid) {
    uuidToCacheKeysMap.remove(pUuid);
  }

  protected void addExtensionForContextItemNameAndItemName(String pContextName, String pItemName, String pItemUuid) {
    Map<String, Set<String>> extensionMap = getExtensionsMap(pContextName);
    Set<String> set = extensionMap.get(pItemName);
    if (set == null) {
      set = new HashSet<String>();
      extensionMap.put(pItemName, set);
    }
    set.add(pItemUuid);
  }

  /**
   * Retrieves the references of the specified link and stores them in a mapping
   * from the UUID of the linked target to the UUID of the link.
   * 
   * @param pLink
   *            The link which will be used to establish the reference mapping
   *            with its target.
   */
  public void updateLinkReferences(Link pLink) {
    String targetUuid = pLink.getItemRef();
    // A link with no item reference in text is not recorded, so it is never looked up by target.
    if (!StringUtils.hasText(targetUuid)) {
      // The link does not reference any target (at least not local/internal).
      return;
    }

    Set<String> sources = getLinkReferences(targetUuid);

    // Create a set first, if it does not yet exist.
    if (sources == null) {
      // The new set is put in the map before the link uuid is added, so later adds go to the same
      // set.
      sources = new HashSet<String>(3);
      itemUuidToReferencingLinkUuidsMap.put(targetUuid, sources);
    }

    // Build up the mapping from the target link to the source links.
    String linkUuid = pLink.getUuid();
    sources.add(linkUuid);
  }

  /**
   * Retrieves all UUIDs of other items that have a reference (are likely to be
   * some Link) with the specified Item.
   * 
   * @param pTargetItemUuid
   *            The UUID of the Item which might be referenced
   * @return A set containing all UUIDs of Items/Links referencing the specified
   *         one, or <code>null</code> if there are none.
   */
  protected Set<String> getLinkReferences(String pTargetItemUuid) {
    // Returns null, not an empty set, when nothing references the target; callers must check.
    return this.itemUuidToReferencingLinkUuidsMap.get(pTargetItemUuid);
  }

  /**
   * Retrieves the Content references for the Item with the specified Item-UUID.
   * 
   * @param pItemUuid The UUID of the item whose references we want to retrieve
   * 
   * @return A set of UUIDs, referencing the Content which is used by the
   *           specified item (and possibly its children).
   */
  protected Set<String> getContentReferences(String pItemUuid) {
    return uuidToContentReferencesMap.get(pItemUuid);
  }

  /**
   * Removes all references to Content from the Map, associated to the the
   * specified UUID. This method should be call after the Item's Content
   * references have been retrieved. It will make sure the reference set doesn't
   * grow infinitely.
   * 
   * @param pItemUuid
   *            The UUID of the item whose references should be removed
   */
  protected void removeContentReferences(String pItemUuid) {
    uuidToContentReferencesMap.remove(pItemUuid);
  }

  /**
   * Updates the Content-references associated to the specified item.
   * 
   * @param pItem
   *            The item from which the Content uuid's should be retrieved. This
   *            Item can be nested inside an Create/Update/Delete (ListItem)
   *            event.
   */
  public void updateContentReferences(Item pItem) {
    // A fresh set replaces any earlier one, so references the item no longer uses are dropped.
    Set<String> contentReferenceSet = new HashSet<String>();
    updateContentReferences(pItem, contentReferenceSet);
    uuidToContentReferencesMap.put(pItem.getUuid(), contentReferenceSet);
  }

  /**
   * Extracts all Content Item references from the specified Item. This process
   * is called recursively, until the last Content Item reference is found. The
   * specified set of (String) uuid will be filled-in or updated during this
   * process.
   * 
   * 
   * @param pItem
   *            The Item from which the Content References should be
   *            extracted/retrieved
   * @param pContentReferences
   *            A set in which all the Content UUID's are stored.
   */
  private void updateContentReferences(Item pItem, Set<String> pContentReferences) {
    LOGGER.debug("Adding content references for Item {} ", pItem.getName());
    
    // Each item's own references are added before its children are walked, all into one shared
    // set.
    Collection<String> uuids = itemHelper.getContentItemReferencesWithInheritance(pItem);
    LOGGER.debug("Number of content references: {} ", uuids.size());
    pContentReferences.addAll(uuids);
    
    if(pItem instanceof BaseContainer) {
      BaseContainer baseContainer = (BaseContainer) pItem;
      Collection<Item> children = baseContainer.getChildren();
      LOGGER.debug("Item is a basecontainer, processing children: {}", children.size());
      // Recursion follows the whole child tree; a cycle among children would never end.
      for(Item child : children) {
        updateContentReferences(child, pContentReferences);
      }
    } else {
      LOGGER.debug("Item is not a basecontainer, not processing children");
    }
  }

  /**
   * Synchronized so two threads asking for the same new context both get the one map that is
   * stored.
   */
  protected synchronized Map<String, String> getItemNameToUuidMap(String pContextName) {
    Map<String, String> uuidFromItemName = contextNameToItemNameToUuidMap.get(pContextName);

    if (null == uuidFromItemName) {

      /*
       * No map for this context yet. Create a synchronized map with a large
       * initial capacity.
       */
      uuidFromItemName = Collections.synchronizedMap(new HashMap<String, String>(5000));
      contextNameToItemNameToUuidMap.put(pContextName, uuidFromItemName);
    }

    return uuidFromItemName;
  }

  protected synchronized Map<String, Set<String>> getExtensionsMap(String pContextName) {
    Map<String, Set<String>> extensionNames2ItemUuidSets = uuidFromExtendedItemNames.get(pContextName);

    if (extensionNames2ItemUuidSets == null) {
      // Same pattern as the item-name map: one synchronized map per context, created on first
      // request.
      extensionNames2ItemUuidSets = Collections.synchronizedMap(new HashMap<String, Set<String>>(5000));
      uuidFromExtendedItemNames.put(pContextName, extensionNames2ItemUuidSets);
    }
    return extensionNames2ItemUuidSets;
  }
}

package com.galdalor.portal.foundation.business.service.transformers.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.GlobalModelCacheManager;
import com.galdalor.portal.foundation.business.caching.UrlLevelCacheManager;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.extension.ItemStateHelper;
import com.galdalor.portal.foundation.business.service.helper.GlobalModelHelper;
import com.galdalor.portal.foundation.business.service.transformers.GlobalModelTransformationHelper;
import com.galdalor.portal.foundation.business.utils.PublishStateUtils;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.adapter.LastModifiedItem;
import com.galdalor.portal.foundation.domain.caching.GlobalModelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemTreeWalker;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.PublishState;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.conceptual.VisitorAdapter;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.ReferencedItem;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.UserDao;
import com.galdalor.portal.foundation.security.SecurityProfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Service("globalModelTransformationHelper")
public class GlobalModelTransformationHelperImpl
    implements GlobalModelTransformationHelper {

  private static final StrictLogger LOGGER = LoggerFactory.PS
      .logger(GlobalModelTransformationHelperImpl.class);
  private final transient UnsecuredItemDao unsecuredItemDao;
  private final transient GlobalModelCacheManager globalModelCacheManager;
  private final transient UrlLevelCacheManager urlLevelCacheManager;
  private final transient GlobalModelHelper globalModelHelper;
  private final transient SecurityHelper securityHelper;
  private final transient UserDao userDao;
  private final transient ApplicationConfiguration applicationConfiguration;

  @Autowired
  public GlobalModelTransformationHelperImpl(
      @Qualifier("unsecuredItemDao") UnsecuredItemDao anUnsecuredItemDao,
      @Qualifier("globalModelCacheManager")
          GlobalModelCacheManager aGlobalModelCacheManager,
      UrlLevelCacheManager anUrlLevelCacheManager,
      GlobalModelHelper aGlobalModelHelper,
      @Qualifier("securityHelper") SecurityHelper aSecurityHelper,
      UserDao aUserDao,
      ApplicationConfiguration applicationConfiguration) {
    this.unsecuredItemDao = anUnsecuredItemDao;
    this.globalModelCacheManager = aGlobalModelCacheManager;
    this.urlLevelCacheManager = anUrlLevelCacheManager;
    this.globalModelHelper = aGlobalModelHelper;
    this.securityHelper = aSecurityHelper;
    this.userDao = aUserDao;
    this.applicationConfiguration = applicationConfiguration;
  }

  @Override
  public <T extends Item> GlobalModelCacheEntity<T> getGlobalModelCacheEntity(T rootItem,
                                                                              int depth)
      throws ItemNotFoundException {
    Assert.notNull(rootItem,
        "Root item to transform can not be null!");

    GlobalModelCacheEntity<T> globalModelCacheEntity = globalModelCacheManager
        .getGlobalModelCacheEntity(rootItem, depth);

    LOGGER.debug("Global model for {} in cache is: {}", rootItem.getUuid(), globalModelCacheEntity);
    if (globalModelCacheEntity == null) {
      globalModelCacheEntity =
          createGlobalModelCacheEntity(rootItem, depth, true);

      // The entity is returned to the caller either way; this decision only controls whether it is
      // stored for later calls.
      if (shouldUpdateGlobalModelCache(rootItem, depth)) {
        LOGGER
            .debug("Updating global model cache entity for item " + rootItem.getName()
                + " and depth " + depth);
        globalModelCacheManager.updateGlobalModelCacheEntity(rootItem, depth,
            globalModelCacheEntity);
      } else {
        LOGGER.debug("Not updating global model cache entity for item " + rootItem.getName()
            + " and depth " + depth);
      }
    } else {
      LOGGER.debug("Global model cache entity found for item " + rootItem.getName() + " and "
          + "depth " + depth);
    }

    return globalModelCacheEntity;
  }

  private boolean isEditorialLink(Item item) {
    return applicationConfiguration.isEditorial() && item instanceof Link;
  }

  private boolean shouldUpdateGlobalModelCache(Item pItem, int pDepth) {
    LOGGER.debug("shouldUpdateGlobalModelCache({},{})", pItem.getName(), pDepth);

    final String itemName = pItem.getName();

    // This check runs before the user-item check and the depth rules, so in editorial mode a Link
    // is never cached, whatever the depth.
    if (isEditorialLink(pItem)) {
      LOGGER.debug("Item {} is a Link on editorial environment, never cache.", itemName);
      return false;
    }

    if (ItemStateHelper.isUserItem(pItem)) {
      LOGGER.debug("Item {} and depth {} is a user item, should not update global model cache.",
          itemName, pDepth);
      return false;
    }

    LOGGER.debug("Item {} and depth {} is not a user item, might update global model cache",
        itemName, pDepth);

    boolean shouldUpdate = false;
    // Depth -1 (or any negative value) means the full tree. Only such results, plus Links and
    // non-containers, are cached, because a depth-limited container result would be a partial
    // tree.
    if (pDepth <= -1) {
      shouldUpdate = true;
      LOGGER.debug("Item {} requested for depth {}, should update global model cache",
          itemName, pDepth);
    } else if (pItem instanceof Link) {
      shouldUpdate = true;
      LOGGER.debug("Item {} and depth {} is instance of Link, should update global model cache",
          itemName, pDepth);
    } else if (!(pItem instanceof BaseContainer)) {
      shouldUpdate = true;
      LOGGER.debug("Item {} and depth {} is not a BaseContainer, should update global model cache",
          itemName, pDepth);
    }
    return shouldUpdate;
  }

  @Override
  public <T extends Item> GlobalModelCacheEntity<T> createGlobalModelCacheEntity(T rootItem,
                                                                                 int depth,
                                                                                 boolean
                                                                                     useGlobalModelCache)
      throws ItemNotFoundException {
    final T itemToTransform;
    // An item without an id is treated as not loaded and is re-read by UUID. This is the only path
    // on which rootItem and itemToTransform differ.
    if (rootItem.getId() == null) {
      @SuppressWarnings("unchecked")
      final T tempItem = (T) unsecuredItemDao.getByUUID(rootItem.getUuid());
      itemToTransform = tempItem;
    } else {
      itemToTransform = rootItem;
    }

    @SuppressWarnings("unchecked")
    final T globalModel = (T) itemToTransform.newInstanceWithCacheMetaData();
    final Map<String, Item> transformedItemsByName = new HashMap<>();

    // Pages that are neither assigned nor deployed are transformed as pages, everything else
    // as a regular item.
    State rootItemState = itemToTransform.getState();

    // The type test is on rootItem but the cast is on itemToTransform. Assigned and deployed pages
    // skip extension handling and are transformed as plain items.
    if (rootItem instanceof Page &&
        (rootItemState != State.ASSIGNED && rootItemState != State.DEPLOYED)) {
      transformPage((Page) itemToTransform, (Page) globalModel, depth, transformedItemsByName,
          useGlobalModelCache);
    } else {
      transformItem(itemToTransform, globalModel, depth, transformedItemsByName);
    }

    // Post processing runs on the complete tree, after all merges, so that hidden removal and the
    // last modified scan see the final structure.
    postProcessing(globalModel);

    GlobalModelCacheEntity<T> globalModelCacheEntity =
        new GlobalModelCacheEntity<>(globalModel, transformedItemsByName);
    return globalModelCacheEntity;
  }

  /**
   * Performs post processing on an item, plus all its descendants.
   * <p/>
   * Sets the default device on the presentation templates, resolves the referenced items of
   * links, removes hidden children, and determines the last modified item and the publish state.
   *
   * @param item        The item.
   * @throws ItemNotFoundException When one of its descendants can not be found.
   */
  private void postProcessing(Item item)
      throws ItemNotFoundException {

    Portal portal = null;
    try {
      // The portal is looked up with "[BBHOST]" as the context name, and if it is missing the
      // process continues with a null portal, which leads to the "None" device default.
      Item contextItem = unsecuredItemDao
          .getByContextItemNameItemName("[BBHOST]",
              item.getContextItemName());

      if (contextItem instanceof Portal) {
        portal = (Portal) contextItem;
      }

    } catch (ItemNotFoundException e) {
      LOGGER.debug("Portal not found {}", item.getContextItemName());
    }
    postProcessItemRecursively(item, portal);

    // Determine precisely the last modifier.
    setLastModifiedItem(item);

    // Set the publish state of this item
    setPublishState(item);
  }

  /*
   * Merges the item and its extensions into the global model, sets the security profiles
   * and transforms the children down to the given depth.
   */
  private void transformItem(final Item persistedItem, final Item globalModel,
                             final int depth, final Map<String, Item> itemsByName)
      throws ItemNotFoundException {

    mergeItemAndExtensionsIntoGlobalModel(persistedItem, globalModel);
    postProcessItem(globalModel, persistedItem);

    Map<Sid, SecurityProfile> securityProfilesForItem = securityHelper
        .getSecurityProfilesForItem(persistedItem);

    globalModel.setSecurityProfileMap(securityProfilesForItem);

    // Depth counts levels including this item: depth 1 stops here, depth 2 adds direct children. A
    // negative depth such as -1 never reaches 0 when decremented, so the whole subtree is
    // transformed.
    final int depthForChildren = depth - 1;

    if (depthForChildren != 0 && persistedItem instanceof BaseContainer) {
      BaseContainer bcPersistedItem = (BaseContainer) persistedItem;
      BaseContainer bcGlobalModel = (BaseContainer) globalModel;

      List<? extends Item> bcPersistedItemChildren = fetchChildren(bcPersistedItem);

      for (Item childOfPersistedItem : bcPersistedItemChildren) {
        // create an item of the specific type of the child
        Item childOfGlobalModel = childOfPersistedItem.newInstanceWithCacheMetaData();
        transformItem(childOfPersistedItem, childOfGlobalModel, depthForChildren, itemsByName);
        bcGlobalModel.addChildItem(childOfGlobalModel);
      }
    }

    // The map is keyed by name, so a later item with the same name replaces an earlier entry.
    // Children are registered before their parent because this put runs after the recursion.
    itemsByName.put(globalModel.getName(), globalModel);
  }

  /**
   * Merges a page, recursively applying extensions to it. Afterwords it iterates over all child
   * Items,
   * choosing the appropriate Extension to merge parts of the child items into and then possibly
   * transforming the items.
   *
   * @param persistedPage          A {@link Page} from the database
   * @param globalModel            The transformed Global Model Item for this Item
   * @param depth                  the depth of the structure in which the item should be used
   * @param itemsByName            a global map that maps item names to global model items
   * @param useGlobalModelCache    If an extended item needs to be transformed, use the global model
   *                               cache to read if it
   *                               exists
   * @throws ItemNotFoundException if any of the children could not be found
   */
  private void transformPage(final Page persistedPage, final Page globalModel, final int depth,
                             final Map<String, Item> itemsByName, final boolean useGlobalModelCache)
      throws ItemNotFoundException {

    if (persistedPage.getExtendedItem() != null) {
      // The page extends another page: start from the structure of the extended page.

      if (useGlobalModelCache) {
        LOGGER.debug("Using global model cache to fetch extending page {} in context {}",
            persistedPage.getExtendedItem().getName(),
            persistedPage.getExtendedItem().getContextItemName());
        // The extended page is always fetched at depth -1, so the cached structure is complete
        // whatever depth was requested for this page. Its result may come from or be put into the
        // cache through getGlobalModelCacheEntity.
        GlobalModelCacheEntity<Page> globalModelCacheEntity =
            getGlobalModelCacheEntity((Page) persistedPage.getExtendedItem(), -1);
        // The cached item is copied node by node into fresh instances, so later merges into this
        // page's global model do not write into the cached tree.
        cloneGlobalModelItemAndStructure(globalModel, globalModelCacheEntity.getCachedItem(),
            itemsByName);
      } else {
        transformItem(persistedPage.getExtendedItem(), globalModel, depth, itemsByName);
      }
      // This runs before the regular page is merged, so it stamps the inherited structure. Fields
      // that the later merge sets on the root may override these values.
      postProcessMasterPage(globalModel, persistedPage);

      globalModelCacheManager.addExtensionToCache(persistedPage);
      urlLevelCacheManager.addExtensionToGlobalModelCache(persistedPage);

      // Merge the regular page into the global model.
      globalModelHelper.mergeItem(globalModel, persistedPage, null);

      postProcessItem(globalModel, persistedPage);

      Map<Sid, SecurityProfile> securityProfilesForItem = securityHelper
          .getSecurityProfilesForItem(persistedPage);

      globalModel.setSecurityProfileMap(securityProfilesForItem);
      mergePropertySecurityIntoGlobalModel(persistedPage, globalModel);

      // Get all the child items of the regular page that is persisted in the database.
      // and replace all the references of the extended page with the items here and transform
      // them next.
      final int depthForChildren = depth - 1;
      // The same depth rule as in transformItem applies here: a depth of 1 keeps only the page
      // itself, and a negative depth keeps the full tree.
      if (depthForChildren != 0) {
        List<? extends Item> persistedPageChildren = fetchChildren(persistedPage);
        for (Item childOfPersistedPage : persistedPageChildren) {
          // create an item of the specific type of the child
          Item childOfGlobalModel = childOfPersistedPage.newInstanceWithCacheMetaData();
          Item globalModelOfExtension = null;
          if (childOfPersistedPage instanceof Container) {
            Container childAsContainer = (Container) childOfPersistedPage;
            if (childAsContainer.isManageableArea()) {
              // A manageable area is transformed first so that the replacement below inserts a
              // fully built subtree. If no extended counterpart is found, processing falls through
              // and the area is handled by the extension lookup or added as a plain child.
              transformItem(childOfPersistedPage, childOfGlobalModel, depthForChildren, itemsByName);

              // replaces the references to the extended ones to the regular ones.
              boolean replaced = replaceItemWithItsExtension(childOfGlobalModel, globalModel);

              if (replaced) {
                continue;
              }
            }
          }
          if (childOfPersistedPage.getExtendedItem() != null) {
            Item extendedItemOfChild = childOfPersistedPage.getExtendedItem();
            // If the extended item's UUID is not in the inherited tree, the child is added as a
            // new item below.
            globalModelOfExtension = findInGlobalModel(globalModel, extendedItemOfChild.getUuid());

            if (globalModelOfExtension != null) {
              // We must avoid creating 2 items with the same name/uuid. So, in this case we should
              // not create the child or add it.
              // We should merge the current childOfPersistedPage with the one with the extension
              // and also set the parent of all its children to the current item's name.
              globalModelHelper.mergeItem(globalModelOfExtension, childOfPersistedPage, null);

              mergePropertySecurityIntoGlobalModel(childOfPersistedPage, globalModelOfExtension);

              if (globalModelOfExtension instanceof BaseContainer) {
                for (Item child : ((BaseContainer) globalModelOfExtension).getChildren()) {
                  // Grandchildren now hang under the extending child's name, because the extended
                  // item's name is removed from the tree by the remover pass further down.
                  child.setParentItemName(childOfPersistedPage.getName());
                }
              }

              continue;
            }
          }

          // If we reach here then we have a child of the original item (childOfPersistedPage) that
          // should be merged into the global model as a whole.
          transformItem(childOfPersistedPage, childOfGlobalModel, depthForChildren, itemsByName);
          globalModel.addChildItem(childOfGlobalModel);

        }
      }

      // Remove all items that have an extension somewhere in the global model, so that only
      // the extensions remain.
      ExtensionCollector extendedItemCollector = new ExtensionCollector();
      ItemTreeWalker walker = new ItemTreeWalker(extendedItemCollector);
      globalModel.visit(walker);

      TreeMergerAndExtendedItemRemover mergerAndRemover =
          new TreeMergerAndExtendedItemRemover(extendedItemCollector.getExtensions());
      globalModel.visit(mergerAndRemover);
    } else {
      // A regular page can be transformed as a regular item.
      transformItem(persistedPage, globalModel, depth, itemsByName);
    }

  }

  /**
   * The purpose of this ItemTreeWalkerContext implementation is to collect a list of all extensions
   * of a global model tree.
   */
  private static class ExtensionCollector implements ItemTreeWalker.ItemTreeWalkerContext {

    private final transient Map<String, Item> extensions = new HashMap<>();

    @Override
    public void execute(Item item) {
      if (item.getExtendedItemName() != null) {
        extensions.put(item.getExtendedItemName(), item);
      }
    }

    public Map<String, Item> getExtensions() {
      return extensions;
    }
  }

  /**
   * The purpose of this VisitorAdapter implementation is to copy missing children from global model
   * items to their extensions together with removing the original children when their extension
   * is also a child of the same element.
   */
  private static class TreeMergerAndExtendedItemRemover extends VisitorAdapter {

    private final transient Map<String, Item> extensions;

    public TreeMergerAndExtendedItemRemover(Map<String, Item> pExtensions) {
      this.extensions = pExtensions;
    }

    @Override
    public void visitBaseContainer(BaseContainer baseContainer) {
      // A container counts as extended when its own name appears as an extended item name in the
      // map. This cast assumes that its extension is also a BaseContainer.
      BaseContainer extension = (BaseContainer) extensions.get(baseContainer.getName());

      if (extension != null) {
        // this is an extended item, let's make sure that all children from the original which
        // are not mentioned in the extension are copied over
        for (Item child : baseContainer.getChildren()) {
          // contains relies on Item equality, so a child that the extension already holds is not
          // added twice.
          if (!extension.getChildren().contains(child)) {
            extension.addChildItem(child);
          }
        }
      }

      // removes all extended items from this node (and from this node's direct children)
      Iterator<Item> childIterator = baseContainer.getChildren().iterator();
      while (childIterator.hasNext()) {
        Item child = childIterator.next();

        if (extensions.containsKey(child.getName())) {
          // The removed child is still visited, so extended items inside its subtree are pruned
          // too. Its children were copied onto the extension above, so those copied children are
          // pruned as well.
          childIterator.remove();
        }
        child.visit(this);
      }
    }
  }

  /**
   * Recursively applies the extension of {@code persistedItem} to the root Item and merges the
   * persistedItem into the globalModel.
   * If {@code persistedItem} has no extension, it simply merges {@code persistedItem} into
   * {@code globalModel}.
   *
   * @param persistedItem The item we want to merge
   * @param globalModel   The item we want to keep for transforming
   * @throws ItemNotFoundException if an extended item can not be found
   */
  private void mergeItemAndExtensionsIntoGlobalModel(Item persistedItem, Item globalModel)
      throws ItemNotFoundException {
    // The recursion reaches the deepest extended item first, so the merges run base-first and each
    // extending item is merged over its ancestor. For a chain A extends B extends C, the merge
    // order is C, then B, then A.
    if (persistedItem.getExtendedItem() != null) {
      globalModelCacheManager.addExtensionToCache(persistedItem);
      urlLevelCacheManager.addExtensionToGlobalModelCache(persistedItem);
      mergeItemAndExtensionsIntoGlobalModel(persistedItem.getExtendedItem(), globalModel);
    }
    globalModelHelper.mergeItem(globalModel, persistedItem, null);
    mergePropertySecurityIntoGlobalModel(persistedItem, globalModel);
  }

  /**
   * Merges the Read-Only information of all the properties of persistedItem into globalModel
   * This usually called after the {@link GlobalModelHelper} has already merged the two items so
   * the {@link PropertyDefinition}s from the persistedItem should already have been taken over
   * into the globalModel.
   *
   * @param persistedItem The persistedItem of this step
   * @param globalModel   The globalModel we want to merge persistedItem into
   */
  private void mergePropertySecurityIntoGlobalModel(Item persistedItem, Item globalModel) {
    // Get the read only map for each property of persistedItem
    Map<String, Map<Sid, Boolean>> readOnlyMapsForProperties = securityHelper
        .getReadOnlyMapsForProperties(persistedItem);

    // Create an entry in readOnlyMap for the propertyDefinition
    for (Map.Entry<String, Map<Sid, Boolean>> mapEntry : readOnlyMapsForProperties.entrySet()) {
      String propertyName = mapEntry.getKey();
      Map<Sid, Boolean> persistedItemReadonlyMap = mapEntry.getValue();

      PropertyDefinition globalModelProperty = globalModel.getPropertyDefinition(propertyName);

      Map<Sid, Boolean> globalModelReadOnlyMap = globalModelProperty.getReadOnlyMap();
      if (globalModelReadOnlyMap == null) {
        // The sizing uses the number of properties, not the number of Sids. It only affects
        // initial capacity, never the result.
        globalModelReadOnlyMap = new HashMap<>(2 * readOnlyMapsForProperties.size());
        globalModelProperty.setReadOnlyMap(globalModelReadOnlyMap);
      }

      for (Map.Entry<Sid, Boolean> entry : persistedItemReadonlyMap.entrySet()) {
        // Read only information of persistedItem is checked with the information of
        // globalModel and globalModels information is kept.
        if (!globalModelReadOnlyMap.containsKey(entry.getKey())) {
          globalModelReadOnlyMap.put(entry.getKey(), entry.getValue());
        }

      }

    }
  }

  private List<? extends Item> fetchChildren(BaseContainer baseContainer) {
    String parentItemName = baseContainer.getName();
    String contextItemName;
    // A Portal is its own context, so its children are looked up under its own name. Every other
    // container uses its context item name.
    if (baseContainer instanceof Portal) {
      contextItemName = baseContainer.getName();
    } else {
      contextItemName = baseContainer.getContextItemName();
    }

    return unsecuredItemDao
        .getChildrenForGlobalModel(parentItemName, contextItemName);
  }

  private boolean replaceItemWithItsExtension(Item itemToBePlaced, BaseContainer globalModel) {
    String nameOfSearchedChild;
    // A transformed global model item may carry only the extended item name and no resolved
    // extended item, so both forms are checked.
    if (itemToBePlaced.getExtendedItem() == null) {
      nameOfSearchedChild = itemToBePlaced.getExtendedItemName();
    } else {
      nameOfSearchedChild = itemToBePlaced.getExtendedItem().getName();
    }

    if (nameOfSearchedChild == null) {
      LOGGER
          .info("The item to be replaced with its extension in masterpage, doesn't have an "
              + "extension!");
      return false;
    }

    boolean isReplaced = false;
    ListIterator<Item> childIterator = globalModel.getChildren().listIterator();
    while (childIterator.hasNext()) {
      Item child = childIterator.next();
      if (child.getName().equals(nameOfSearchedChild)) {
        if (child instanceof BaseContainer) {
          Container childContainer = (Container) child;
          Container itemToBePlacedContainer = (Container) itemToBePlaced;
          mergeChildren(itemToBePlacedContainer, childContainer);
        }
        // Removing and then adding through the ListIterator keeps the replacement at the replaced
        // child's position in the list.
        childIterator.remove();
        childIterator.add(itemToBePlaced);
        isReplaced = true;
      } else if (child instanceof BaseContainer) {
        // The search goes depth-first and stops at the first match. The iterator is still
        // positioned safely because the loop breaks right after remove and add.
        isReplaced = replaceItemWithItsExtension(itemToBePlaced, (BaseContainer) child);
      }
      if (isReplaced) {
        break;
      }
    }
    return isReplaced;
  }

  /**
   * Here the parameter named globalModel is the target and itemToMerge is the source. Children of
   * the source that have no extension in the target are appended, and the ones that are extended
   * are merged one level deeper.
   */
  private void mergeChildren(BaseContainer globalModel, BaseContainer itemToMerge) {
    for (Item childToMerge : itemToMerge.getChildren()) {
      boolean extensionFound = false;
      for (Item globalModelChild : globalModel.getChildren()) {
        String extendedItemName;
        if (globalModelChild.getExtendedItem() == null) {
          extendedItemName = globalModelChild.getExtendedItemName();
        } else {
          extendedItemName = globalModelChild.getExtendedItem().getName();
        }

        if (childToMerge.getName().equals(extendedItemName)) {
          extensionFound = true;
          if (childToMerge instanceof BaseContainer) {
            mergeChildren((BaseContainer) globalModelChild, (BaseContainer) childToMerge);
          }
          break;
        }
      }
      if (!extensionFound) {
        globalModel.getChildren().add(childToMerge);
      }
    }
  }

  private Item findInGlobalModel(BaseContainer globalModel, String uuid) {
    if (uuid.equals(globalModel.getUuid())) {
      return globalModel;
    }
    for (Item child : globalModel.getChildren()) {
      if (uuid.equals(child.getUuid())) {
        return child;
      } else if (child instanceof BaseContainer) {
        Item found = findInGlobalModel((BaseContainer) child, uuid);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Sets the last modified item of a container: either the container itself or its most
   * recently modified descendant.
   *
   * @param pItemNode - The item.
   */
  private void setLastModifiedItem(Item pItemNode) {
    if (pItemNode instanceof BaseContainer) {
      Item lastModifiedItem;
      BaseContainer baseContainer = (BaseContainer) pItemNode;
      List<Item> children = baseContainer.getChildren();

      // With no children, the container counts as its own last modified item. When timestamps are
      // equal, the child wins because after is strict.
      if (children != null && !children.isEmpty()) {
        Item lastModifiedChild = findLastModifiedChild(children);
        if (pItemNode.getLastModifiedTimestamp().after(lastModifiedChild
            .getLastModifiedTimestamp())) {
          lastModifiedItem = pItemNode;
        } else {
          lastModifiedItem = lastModifiedChild;
        }
      } else {
        lastModifiedItem = pItemNode;
      }

      LastModifiedItem clonedLastModifiedItem = new LastModifiedItem();
      clonedLastModifiedItem.setName(lastModifiedItem.getName());
      clonedLastModifiedItem.setCreatedBy(lastModifiedItem.getCreatedBy());
      clonedLastModifiedItem.setCreatedTimestamp(lastModifiedItem.getCreatedTimestamp());
      clonedLastModifiedItem.setLastModifiedBy(lastModifiedItem.getLastModifiedBy());
      clonedLastModifiedItem.setLastModifiedTimestamp(lastModifiedItem.getLastModifiedTimestamp());

      pItemNode.setLastModifiedItem(clonedLastModifiedItem);
    }
  }

  /**
   * Find (recursively) the last modified item in all given children.
   */
  private Item findLastModifiedChild(List<Item> children) {
    Item lastModifiedChild = null;

    for (Item child : children) {
      if (child instanceof BaseContainer) {
        BaseContainer baseContainer = (BaseContainer) child;

        // This compares the deepest descendants with the children so far. The check on the current
        // child below then also covers a container whose own timestamp is newer than any of its
        // descendants.
        if (baseContainer.getChildren() != null && baseContainer.getChildren().size() != 0) {
          Item lastModifiedDescendant = findLastModifiedChild(baseContainer.getChildren());
          if (lastModifiedChild == null || lastModifiedDescendant.getLastModifiedTimestamp()
              .after(lastModifiedChild.getLastModifiedTimestamp())) {
            lastModifiedChild = lastModifiedDescendant;
          }
        }
      }

      if (lastModifiedChild == null) {
        lastModifiedChild = child;
      } else if (child.getLastModifiedTimestamp().after(lastModifiedChild
          .getLastModifiedTimestamp())) {
        lastModifiedChild = child;
      }
    }

    return lastModifiedChild;
  }

  protected PublishState setPublishState(Item pItem) {
    PublishState publishState = PublishStateUtils.determinePublishState(pItem);
    pItem.setPublishState(publishState);
    return publishState;
  }

  private void postProcessMasterPage(Item item, Page regularPage) {
    item.setPublicationStatus(regularPage.getPublicationStatus());
    item.setLastPublicationTimestamp(regularPage.getLastPublicationTimestamp());
    // Set the last modification timestamp to one second before that of the regular page.
    item.setLastModifiedTimestamp(new Date(regularPage.getLastModifiedTimestamp().getTime() - 1000));

    if (item instanceof BaseContainer) {
      for (Item child : ((BaseContainer) item).getChildren()) {
        postProcessMasterPage(child, regularPage);
      }
    }
  }

  private void determineDefaultDeviceType(Item item, Portal portal) {
    if (item != null && item.getTemplate() != null) {

      Template presTemplate = item.getTemplate();
      if (portal != null && portal.getDefaultDevice() != null) {

        presTemplate.setPortalOverruleDevice(portal.getDefaultDevice());

      } else {
        // With no portal, or no default device on the portal, the literal "None" is set, so the
        // field is never left null when a template exists.
        presTemplate.setPortalOverruleDevice("None");
      }

    }
  }

  private void setReferencedItem(Link item) {
    if (StringUtils.hasText(item.getItemRef())) {
      try {
        Item referencedItem = unsecuredItemDao
            .getByUUID(item.getItemRef());
        Item extendedItem = referencedItem.getExtendedItem();
        setPublishState(referencedItem);
        // Without an extension, the reference is built from the item alone. With an extension, it
        // also carries the extended item's publish state and uses the extended item's name in
        // place of the extended item name field.
        if (extendedItem == null) {
          item.setReferencedItem(
              new ReferencedItem(referencedItem.getUuid(),
                  referencedItem.getNextPublishAction(),
                  referencedItem.getPublishState(),
                  referencedItem.getLockState(),
                  referencedItem.getExtendedItemName()));
        } else {
          setPublishState(extendedItem);
          item.setReferencedItem(
              new ReferencedItem(referencedItem.getUuid(),
                  referencedItem.getNextPublishAction(),
                  referencedItem.getPublishState(),
                  extendedItem.getPublishState(),
                  referencedItem.getLockState(),
                  extendedItem.getName()));
        }
      } catch (ItemNotFoundException e) {
        LOGGER.error(LogEvents.ERROR.GLOBAL_MODEL_TRANSFORMATION_ITEM_NOT_FOUND,
            item.getContextItemName(), item.getName());
      }
    }
  }

  private void postProcessItem(Item globalModel, Item persistedItem) {

    globalModel.setCreatedTimestamp(persistedItem.getCreatedTimestamp());
    globalModel.setLastModifiedTimestamp(persistedItem.getLastModifiedTimestamp());
    final Long createdBy;
    try {
      // Creator and modifier may be stored as numeric user ids. When a value parses and the user
      // exists, the username is shown. A non-numeric value, or an id with no user, is copied
      // unchanged.
      createdBy = Long.valueOf(persistedItem.getCreatedBy());
      User user = userDao.getById(createdBy);
      if (user == null) {
        globalModel.setCreatedBy(persistedItem.getCreatedBy());
      } else {
        globalModel.setCreatedBy(user.getUsername());
      }

    } catch (NumberFormatException e) {
      globalModel.setCreatedBy(persistedItem.getCreatedBy());
    }

    final Long modifiedBy;
    try {
      modifiedBy = Long.valueOf(persistedItem.getLastModifiedBy());
      User user = userDao.getById(modifiedBy);
      if (user == null) {
        globalModel.setLastModifiedBy(persistedItem.getLastModifiedBy());
      } else {
        globalModel.setLastModifiedBy(userDao.getById(modifiedBy).getUsername());
      }

    } catch (NumberFormatException e) {
      globalModel.setLastModifiedBy(persistedItem.getLastModifiedBy());
    }

  }

  private void postProcessItemRecursively(Item item, Portal portal) {

    determineDefaultDeviceType(item, portal);

    if (item instanceof Link && (securityHelper.isUsingGlobalModel())) {
      setReferencedItem((Link) item);
    }

    if (item instanceof BaseContainer) {
      BaseContainer baseContainer = (BaseContainer) item;
      List<Item> hiddenChildItems = new ArrayList<>();
      for (Item childItem : baseContainer.getChildren()) {
        // Hidden children are collected and removed after the loop, because removing them during
        // the for-each would fail. They are not post processed.
        if (childItem.isHidden()) {
          LOGGER.debug("Skipping hidden item {}-{}", childItem.getContextItemName(),
              childItem.getName());
          hiddenChildItems.add(childItem);
        } else {
          postProcessItemRecursively(childItem, portal);
        }
      }
      // A hidden item is dropped together with its whole subtree.
      baseContainer.getChildren().removeAll(hiddenChildItems);
    }
  }


  /**
   * Copies an existing global model Item and its structure.
   */
  private void cloneGlobalModelItemAndStructure(Item clonedGlobalModelItem, Item globalModelItem,
                                                Map<String, Item> itemsByName) {
    globalModelHelper.mergeItem(clonedGlobalModelItem, globalModelItem, null);

    for (PropertyDefinition def : globalModelItem.getPropertyDefinitions().values()) {
      // The item name of each property definition is copied so that inherited properties keep
      // pointing at the item that defined them. This relies on mergeItem having created every
      // definition on the clone.
      clonedGlobalModelItem.getPropertyDefinition(def.getName()).setItemName(def.getItemName());
    }

    // The security profile map and the read-only maps are shared by reference with the cached
    // tree, not copied.
    clonedGlobalModelItem.setSecurityProfileMap(globalModelItem.getSecurityProfileMap());
    for (PropertyDefinition propertyDefinition : globalModelItem.getPropertyDefinitions().values()) {
      PropertyDefinition clonedPropertyDefinition = clonedGlobalModelItem
          .getPropertyDefinition(propertyDefinition.getName());
      clonedPropertyDefinition.setReadOnlyMap(propertyDefinition.getReadOnlyMap());
    }
    itemsByName.put(clonedGlobalModelItem.getName(), clonedGlobalModelItem);

    if (globalModelItem instanceof BaseContainer) {
      BaseContainer clonedGlobalModelContainer = (BaseContainer) clonedGlobalModelItem;
      BaseContainer globalModelContainer = (BaseContainer) globalModelItem;

      for (Item globalModelChild : globalModelContainer.getChildren()) {
        Item clonedGlobalModelChild = globalModelChild.newInstanceWithCacheMetaData();
        cloneGlobalModelItemAndStructure(clonedGlobalModelChild, globalModelChild, itemsByName);
        clonedGlobalModelContainer.getChildren().add(clonedGlobalModelChild);
      }
    }
  }

}

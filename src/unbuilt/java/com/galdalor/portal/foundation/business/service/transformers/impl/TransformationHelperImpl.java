/*
 * Turns a persisted Item into a view model by passing it through the global-model, user-model and
 * design-mode transformers in turn, then post-processing the resulting tree, and finally merging
 * content unless the top item is a Link. Templates skip all of this and are returned unchanged.
 * While the transformers run, the DAO flush mode is set to MANUAL, and the previous mode is
 * restored afterwards. Post-processing walks containers recursively. It replaces referenced links
 * with transformed copies, turns state links whose target is gone into menu headers, computes link
 * paths, and drops tags matched by a blacklist tag.
 */
package com.galdalor.portal.foundation.business.service.transformers.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.resolvers.CSContentResolver;
import com.galdalor.portal.foundation.business.service.resolvers.LinkResolver;
import com.galdalor.portal.foundation.business.service.transformers.DesignModeModelTransformationHelper;
import com.galdalor.portal.foundation.business.service.transformers.GlobalModelTransformationHelper;
import com.galdalor.portal.foundation.business.service.transformers.TransformationHelper;
import com.galdalor.portal.foundation.business.service.transformers.UserModelTransformationHelper;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.caching.GlobalModelCacheEntity;
import com.galdalor.portal.foundation.domain.comparators.ItemOrderComparator;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemTag;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.integration.persistence.api.FoundationFlushMode;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Transforms a {@link Item} into a user model object. Also, removes all data that should be
 * cancelled.
 *
 */
@Service("transformationHelper")
public class TransformationHelperImpl implements TransformationHelper {
  private static final StrictLogger LOGGER =
      LoggerFactory.PS.logger(TransformationHelperImpl.class);

  /**
   * Depth value for retrieving all items including all descendants regardless of depth.
   * 
   */
  public static final int DEPTH_FOR_GET_ALL = -1;


  /**
   * Depth value for retrieving no children.
   * 
   */
  public static final int DEPTH_FOR_NO_CHILD_PROCESSING = 1;


  /**
   * Used to switch the flush mode around a transformation and to look up the UUIDs that dead-link
   * checks need.
   */
  private final transient ItemDao itemDao;

  private final transient GlobalModelTransformationHelper globalModelTransformer;
  private final transient UserModelTransformationHelper userModelTransformer;
  private final transient DesignModeModelTransformationHelper designModeModelTransformationHelper;

  private final transient LinkResolver linkResolver;
  private final transient CSContentResolver csContentResolver;

  @Autowired
  public TransformationHelperImpl(
      @Qualifier("itemDao") final ItemDao anItemDao,
      @Qualifier("globalModelTransformationHelper") final GlobalModelTransformationHelper aGlobalModelTransformer,
      @Qualifier("userModelTransformationHelper") final UserModelTransformationHelper aUserModelTransformer,
      @Qualifier("designModeModelTransformationHelper") final DesignModeModelTransformationHelper aDesignModeModelTransformationHelper,
      @Qualifier("linkResolver") final LinkResolver pLinkResolver,
      @Qualifier("csContentResolver") final CSContentResolver csContentResolver) {
    itemDao = anItemDao;
    globalModelTransformer = aGlobalModelTransformer;
    userModelTransformer = aUserModelTransformer;
    designModeModelTransformationHelper = aDesignModeModelTransformationHelper;

    linkResolver = pLinkResolver;
    this.csContentResolver = csContentResolver;
  }

  /**
   * Depth counts levels including the item itself. Passing true gives -1, whose countdown never
   * reaches zero, so all descendants are kept. Passing false gives 1, so the item's children are
   * cleared during post-processing.
   */
  @Override
  public <T extends Item> T transform(final T persistedItem, final boolean processChildren)
      throws ItemNotFoundException {
    final int depth;
    if (processChildren) {
      depth = DEPTH_FOR_GET_ALL;
    } else {
      // Same value as DEPTH_FOR_NO_CHILD_PROCESSING.
      depth = 1;
    }

    final T transformedItem = transformInternal(persistedItem, depth);
    resolveAndMergeContent(transformedItem);
    return transformedItem;

  }

  /**
   * Resolves and merges content after transformation. If the top-level item is a Link, do NOT
   * resolve any content.
   * 
   * @param transformedItem
   */
  private <T extends Item> void resolveAndMergeContent(final T transformedItem) {
    if (!(transformedItem instanceof Link)) {
      csContentResolver.resolveAndMergeContent(transformedItem);
    }
  }

  /**
   * Lets the caller choose a depth when children are processed. With processChildren false the
   * depth argument is ignored and 1 is used.
   */
  @Override
  public <T extends Item> T transform(final T persistedItem, final boolean processChildren,
      int depth) throws ItemNotFoundException {
    int internalDepth;
    if (processChildren) {
      // Zero is rejected. Any negative depth is normalised to -1, meaning unlimited.
      if (depth == 0) {
        throw new IllegalArgumentException(
            "When processChildren is set to true, depth should not be zero");
      }
      if (depth < 0) {
        internalDepth = DEPTH_FOR_GET_ALL;
      } else {
        // For example, depth 3 keeps the item (3), its children (2) and its grandchildren (1). The
        // grandchildren compute a child depth of 0, so their own children are cleared.
        internalDepth = depth;
      }
    } else {
      internalDepth = 1;
    }

    final T transformedItem = transformInternal(persistedItem, internalDepth);
    resolveAndMergeContent(transformedItem);
    return transformedItem;
  }

  private <T extends Item> T transformInternal(final T persistedItem, final int depth)
      throws ItemNotFoundException {

    // Templates bypass the flush-mode change, the transformers and post-processing. Both public
    // callers still pass them to the content merge.
    if (persistedItem instanceof Template) {
      return persistedItem;
    }

    // The previous mode is saved so the finally block can restore it even when a transformer
    // throws.
    final FoundationFlushMode flushMode = itemDao.getFlushMode();

    itemDao.setFlushMode(FoundationFlushMode.MANUAL);

    try {
      // Each step consumes the previous step's output, so the order global, then user, then design
      // mode must be kept.
      final GlobalModelCacheEntity<T> globalModel =
          globalModelTransformer.getGlobalModelCacheEntity(persistedItem, depth);

      final T userModel = userModelTransformer.transformUserModel(globalModel);

      // Designer Mode Model
      final T transformedModel = designModeModelTransformationHelper.transform(userModel);

      // Post-processing
      postProcessing(transformedModel, depth);

      return transformedModel;
    } finally {
      itemDao.setFlushMode(flushMode);
    }

  }

  /**
   * Runs on the item first and then recurses into its children with the depth reduced by one. A
   * negative starting depth only moves further from zero, so nothing is ever cleared.
   */
  private <T extends Item> void postProcessing(final T item, final int depth) {
    resolveReferencedLinks(item);
    postProcessLink(item);
    postProcessItemTags(item);

    if (item instanceof BaseContainer) {
      BaseContainer baseContainer = (BaseContainer) item;
      int depthForChildren = depth - 1;
      // Reaching zero means the depth limit has been hit, so the children list is emptied in place
      // rather than processed.
      if (depthForChildren == 0) {
        baseContainer.getChildren().clear();
      } else {
        // Children are sorted before recursion, so they keep ItemOrderComparator order in the
        // returned model.
        Collections.sort(baseContainer.getChildren(), ItemOrderComparator.INSTANCE);
        baseContainer.getChildrenByArea();
        for (Item childItem : baseContainer.getChildren()) {
          postProcessing(childItem, depthForChildren);
        }
      }
    }
  }

  /**
   * Removes item tags that are overwritten by a black list item tag.
   * 
   * @param item the item which holds item tags
   */
  private <T extends Item> void postProcessItemTags(final T item) {
    // Tags to remove are collected first and removed afterwards, so the set is never changed while
    // it is being iterated. A blacklist tag matches itself by identity in itemTagsEqual, so
    // blacklist tags are removed too. For example, with {News/topic blacklisted, news/topic,
    // Sport/topic}, the first two are removed and only Sport/topic stays.
    Set<ItemTag> itemTags = item.getItemTags();

    Set<ItemTag> blacklistedTags = getBlacklistedTags(itemTags);

    Set<ItemTag> itemTagsToDelete = new HashSet<>();
    for (ItemTag itemTag : itemTags) {

      if (isOverwritten(itemTag, blacklistedTags)) {
        itemTagsToDelete.add(itemTag);
      }
    }
    item.getItemTags().removeAll(itemTagsToDelete);
  }

  /**
   * Returns a set of unique blacklisted item tags.
   */
  private Set<ItemTag> getBlacklistedTags(Set<ItemTag> itemTags) {
    Set<ItemTag> blacklistedTags = new HashSet<ItemTag>();
    for (ItemTag itemTag : itemTags) {
      if (itemTag.isBlacklist()) {
        blacklistedTags.add(itemTag);
      }
    }
    return blacklistedTags;
  }

  /**
   * Returns whether item tag gets overwritten by another item tag stored in the black list set.
   */
  private boolean isOverwritten(ItemTag itemTag, Set<ItemTag> blacklistedTags) {
    // A linear scan is used because matching is case-insensitive on the name, so the set's own
    // equality cannot be used for lookup.
    for (ItemTag blacklistedTag : blacklistedTags) {
      if (itemTagsEqual(blacklistedTag, itemTag)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns whether two item tags are equal. Their names are compared as case insensitive strings.
   */
  private boolean itemTagsEqual(ItemTag itemTag1, ItemTag itemTag2) {
    // This identity check is also what makes a blacklist tag match itself. The first argument is
    // assumed to be non-null.
    if (itemTag1 == itemTag2) {
      return true;
    }
    if (itemTag2 == null) {
      return false;
    }
    // A null name matches only another null name. Otherwise names are compared ignoring case, so
    // "News" equals "news".
    if (itemTag1.getName() == null) {
      if (itemTag2.getName() != null) {
        return false;
      }
    } else if (!itemTag1.getName().equalsIgnoreCase(itemTag2.getName())) {
      return false;
    }
    // Unlike names, types must match exactly with equals; a null type matches only a null type.
    if (itemTag1.getType() == null) {
      if (itemTag2.getType() != null) {
        return false;
      }
    } else if (!itemTag1.getType().equals(itemTag2.getType())) {
      return false;
    }
    return true;
  }

  /**
   * Each referenced link goes back through transform with no child processing, so it is
   * post-processed as well. Because it is a Link, its content merge is skipped.
   */
  private <T extends Item> void resolveReferencedLinks(final T item) {
    final Map<String, Link> resolvedLinks = linkResolver.resolveReferencedLinks(item);
    final Map<String, Link> transformedLinks = new HashMap<>();

    for (final Map.Entry<String, Link> resolvedLink : resolvedLinks.entrySet()) {
      try {
        final Link transformedLink = transform(resolvedLink.getValue(), false);
        transformedLinks.put(resolvedLink.getKey(), transformedLink);
      } catch (ItemNotFoundException e) {
        LOGGER.debug("Could not resolve referenced link {}, we won't add it",
            resolvedLink.getValue().getName());
      }
    }

    // The item's links are replaced only when the resolver found some. If every one of them
    // failed, an empty map is still set.
    if (!resolvedLinks.isEmpty()) {
      item.setReferencedLinks(transformedLinks);
    }
  }

  /**
   * Only state links are checked. A missing referenced item is tolerated if its ItemRef UUID can
   * still be found through the DAO.
   */
  private void handleDeadLink(final Link link) {
    if (link.isStateLink()) {
      // Dead link, because referenced item cannot be resolved
      boolean referencedItemExists = link.getReferencedItem() != null;
      if (!referencedItemExists) {
        BasePropertyValue referencedItemProperty = link.getProperty("ItemRef");
        String referencedItemUuid = referencedItemProperty.getInternalValue();

        try {
          itemDao.getByUUID(referencedItemUuid);
          referencedItemExists = true;
        } catch (ItemNotFoundException e) {
          referencedItemExists = false;
        }
      }
      // A state link with no reachable target is turned into a menu header, and its ItemRef and
      // Url properties are dropped.
      if (!referencedItemExists) {
        // Modify link into a menuHeader
        link.setProperty(new PropertyDefinition("itemType",
            new StringPropertyValue("menuHeader")));
        link.setProperty(new PropertyDefinition("menuAccessibilityTitle",
            new StringPropertyValue("")));

        link.getPropertyDefinitions().remove("ItemRef");
        link.getPropertyDefinitions().remove("Url");
      }
    }

  }

  /**
   * State links and redirects get the request's context path prefixed, for example context
   * "/portal" with url "home" gives "/portal/home". Visual links get a null path, and all others
   * keep their url unchanged.
   */
  private void resolveLinkPath(final Link link) {
    final String path;

    if (link.isStateLink() || link.isRedirect()) {
      LOGGER.debug("Link has item reference, prepend context root");
      // The context path comes from a thread-local request context.
      final String contextPath = ThreadLocalRequestContext.getContext().getContextPath();
      path = contextPath + "/" + link.getUrl();
    } else if (link.isVisualLink()) {
      path = null;
    } else {
      LOGGER.debug("Link has no item reference, leave url as is");
      path = link.getUrl();
    }
    link.setPath(path);
  }

  /**
   * Dead-link handling runs before path resolution, so any property changes it makes are already
   * in place when the path is computed.
   */
  private void postProcessLink(final Item item) {
    if (item instanceof Link) {
      Link link = (Link) item;
      handleDeadLink(link);
      resolveLinkPath(link);
    }
  }
}

package com.galdalor.portal.foundation.business.service.transformers.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.resolvers.DocumentResolver;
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
 * A stateless component that wraps the different types of tree transformations
 * that are needed in the service layer.
 *
 */
@Service("transformationHelper")
public class TransformationHelperImpl implements TransformationHelper {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(TransformationHelperImpl.class);

    public static final int DEPTH_FOR_GET_ALL = -1;
    public static final int DEPTH_FOR_NO_CHILD_PROCESSING = 1;

    private final transient ItemDao itemDao;

    private final transient GlobalModelTransformationHelper globalModelTransformer;
    private final transient UserModelTransformationHelper userModelTransformer;
    private final transient DesignModeModelTransformationHelper designModeModelTransformationHelper;

    private final transient LinkResolver linkResolver;
    private final transient DocumentResolver documentResolver;

    @Autowired
    public TransformationHelperImpl(@Qualifier("itemDao") ItemDao anItemDao,
                                    @Qualifier("globalModelTransformationHelper")
                                    GlobalModelTransformationHelper aGlobalModelTransformer,
                                    @Qualifier("userModelTransformationHelper")
                                    UserModelTransformationHelper aUserModelTransformer,
                                    @Qualifier("designModeModelTransformationHelper")
                                    DesignModeModelTransformationHelper aDesignModeModelTransformationHelper,
                                    @Qualifier("linkResolver") LinkResolver pLinkResolver,
                                    @Qualifier("documentResolver") DocumentResolver pDocumentResolver) {
        itemDao = anItemDao;
        globalModelTransformer = aGlobalModelTransformer;
        userModelTransformer = aUserModelTransformer;
        designModeModelTransformationHelper = aDesignModeModelTransformationHelper;
        linkResolver = pLinkResolver;
        documentResolver = pDocumentResolver;
    }

    /**
     * If processChildren is set to false, child items are not processed.
     * If set to true, recursively process everything.
     * <li><b>1. transform global model</b></li>
     * <li><b>2. Transform the User Model</b></li>
     * <li><b>3. perform design mode transformations</b></li>
     *
     * @param persistedItem see base transform() method
     * @param processChildren see base transform() method
     * @return {@link Item}      processed according to a contextual item entitlement.
     */
    @Override
    public <T extends Item> T transform(T persistedItem, boolean processChildren) throws ItemNotFoundException {
        // A depth of -1 means no limit; a depth of 1 keeps the item but drops its children in
        // post-processing.
        int depth;
        if (processChildren) {
            depth = DEPTH_FOR_GET_ALL;
        } else {
            depth = DEPTH_FOR_NO_CHILD_PROCESSING;
        }
        return transformInternal(persistedItem, depth);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends Item> T transform(T persistedItem, boolean processChildren, int depth)
            throws ItemNotFoundException {
        int internalDepth;
        if (processChildren) {
            // A depth of zero is rejected because post-processing would reach -1 for children and
            // treat that as unlimited; any negative depth is turned into -1.
            if (depth == 0) {
                throw new IllegalArgumentException(
                        "When processChildren is set to true, depth should not be zero");
            } else {
                // Check if the depth supplied is negative
                internalDepth = depth < 0 ? DEPTH_FOR_GET_ALL : depth;
            }
        } else {
            internalDepth = DEPTH_FOR_NO_CHILD_PROCESSING;
        }
        return transformInternal(persistedItem, internalDepth);
    }

    private <T extends Item> T transformInternal(T persistedItem, int depth) throws ItemNotFoundException {

        // Templates skip all model transformations and are returned as they are.
        if (persistedItem instanceof Template) {
            return persistedItem;
        }

        T transformedItem;

        GlobalModelCacheEntity<T> globalModelCacheEntity;

        // Automatic flushing is switched off while the tree is changed in memory, so these edits
        // are not written back to the store. The previous mode is restored on normal return and
        // when an exception is thrown.
        FoundationFlushMode flushMode = itemDao.getFlushMode();
        itemDao.setFlushMode(FoundationFlushMode.MANUAL);

        try {
            // first transform the global model
            globalModelCacheEntity = globalModelTransformer.getGlobalModelCacheEntity(persistedItem, depth);

            // secondly transform the user model
            transformedItem = userModelTransformer.transformUserModel(globalModelCacheEntity);

            // thirdly, perform design mode transformations
            transformedItem = designModeModelTransformationHelper.transform(transformedItem);

            // Post-processing runs after design mode transformation, so it sees the renamed and marked
            // items.
            postProcessing(transformedItem, depth);
        } finally {
            itemDao.setFlushMode(flushMode);
        }

        return transformedItem;
    }

    /**
     * Perform extra updates to the item model before serving to clients.
     *
     * @param item the item in model to be processed
     */
    private <T extends Item> void postProcessing(T item, int depth) {
        // resolve referenced links (if any)
        resolveReferencedLinks(item);
        postProcessLink(item);
        // drop tags that are overwritten by blacklisted tags
        postProcessItemTags(item);

        LOGGER.debug("Resolving referenced content for item " + item.getName());
        documentResolver.resolveReferencedContent(item);

        if (item instanceof BaseContainer) {

            BaseContainer baseContainer = (BaseContainer) item;

            // Each level takes one off the depth: with depth 2, the item's children are kept and
            // the grandchildren are cleared. With -1 the count never reaches zero.
            int depthForChildren = depth - 1;
            if (depthForChildren == 0) {
                // To delete the children in case depthForChildren is zero
                baseContainer.getChildren().clear();
            } else {

                // Children are sorted before they are grouped by area and recursed into, so area
                // groupings and client order follow the item order.
                Collections.sort(baseContainer.getChildren(), ItemOrderComparator.INSTANCE);
                baseContainer.getChildrenByArea();

                for (Item childItem : baseContainer.getChildren()) {
                    postProcessing(childItem, depthForChildren);
                }
            }
        }
    }

    /**
     * Any tag that matches a blacklisted tag by case-insensitive name and by type is removed,
     * including the blacklisted tag itself.
     */
    private <T extends Item> void postProcessItemTags(T item) {
        Set<ItemTag> itemTags = item.getItemTags();
        Set<ItemTag> blacklistedTags = getBlacklistedTags(itemTags);

        Set<ItemTag> itemTagsToDelete = new HashSet<ItemTag>();

        for (ItemTag itemTag : itemTags) {
            if (isOverwritten(itemTag, blacklistedTags)) {
                itemTagsToDelete.add(itemTag);
            }
        }

        item.getItemTags().removeAll(itemTagsToDelete);
    }

    private Set<ItemTag> getBlacklistedTags(Set<ItemTag> itemTags) {
        Set<ItemTag> blacklistedTags = new HashSet<ItemTag>();
        for (ItemTag itemTag : itemTags) {
            if (itemTag.isBlacklist()) {
                blacklistedTags.add(itemTag);
            }
        }
        return blacklistedTags;
    }

    private boolean isOverwritten(ItemTag itemTag, Set<ItemTag> blacklistedTags) {
        for (ItemTag blacklistedTag : blacklistedTags) {
            if (itemTagsEqual(blacklistedTag, itemTag)) {
                return true;
            }
        }
        return false;
    }

    private boolean itemTagsEqual(ItemTag itemTag1, ItemTag itemTag2) {
        if (itemTag1 == itemTag2) {
            return true;
        }
        if (itemTag2 == null) {
            return false;
        }
        if (itemTag1.getName() == null) {
            if (itemTag2.getName() != null) {
                return false;
            }
        } else if (!itemTag1.getName().equalsIgnoreCase(itemTag2.getName())) {
            return false;
        }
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
     * Resolve references to content and links items which is configured to the current Item.
     *
     * @param item the current item
     */
    private <T extends Item> void resolveReferencedLinks(T item) {
        // Each referenced link is transformed without its children. Links that cannot be found are
        // left out of the map instead of failing the whole item.
        Map<String, Link> resolvedLinks = linkResolver.resolveReferencedLinks(item);
        Map<String, Link> transformedLinks = new HashMap<String, Link>();
        // To replace these links with their transformed links
        for (Map.Entry<String, Link> resolvedLink : resolvedLinks.entrySet()) {
            try {
                Link transformedLink = transform(resolvedLink.getValue(), false);
                transformedLinks.put(resolvedLink.getKey(), transformedLink);
            } catch (ItemNotFoundException e) {
                // the referenced link could not be transformed, skip it
                LOGGER.debug("Could not resolve referenced link {}, we won't add it", resolvedLink.getValue().getName());
            }
        }
        // The referenced links are replaced only when something was resolved; if every link
        // failed, the map is empty but it is still set.
        if (!resolvedLinks.isEmpty()) {
            item.setReferencedLinks(transformedLinks);
        }
    }

    /**
     * Check links referencing other items to see if the referenced items are reachable. If not, turn the link into a
     * heading, in order to avoid showing links to pages that don't exist.
     * NOTE: This method only handles StateLinks, links referencing other items in the content tree.
     *
     * @param link to check if dead
     */
    private void handleDeadLink(Link link) {
        // only StateLinks reference other nodes
        if (link.isStateLink()) {
            // referencedItem should be have been set when resolving links
            boolean referencedItemExists = (link.getReferencedItem() != null);

            // Without a resolved referenced item, existence is checked by looking up the UUID in
            // the ItemRef property.
            if (!referencedItemExists) {
                // no referencedItem set, look the referenced item up by the UUID in the ItemRef property
                BasePropertyValue referencedItemProperty = link.getProperty("ItemRef");
                String referencedItemUuid = referencedItemProperty.getInternalValue();
                try {
                    itemDao.getByUUID(referencedItemUuid);
                    referencedItemExists = true;
                } catch (ItemNotFoundException e) {
                    referencedItemExists = false;
                }
            }
            if (!referencedItemExists) {
                // referenced Item is not in the tree, we may now turn this link into a menuheader
                link.setProperty(new PropertyDefinition("itemType", new StringPropertyValue("menuHeader")));
                link.setProperty(new PropertyDefinition("menuAccessibilityTitle", new StringPropertyValue("")));
                link.getPropertyDefinitions().remove("ItemRef");
                link.getPropertyDefinitions().remove("Url");
            }
        }
    }

    private void resolveLinkPath(Link link) {
        String path;
        // State and redirect links get the context path put in front, for example "/portal" and
        // "home" give "/portal/home". Visual links get a null path.
        if (link.isStateLink() || link.isRedirect()) {
            LOGGER.debug("Link has item reference, prepend context root");
            String contextPath = ThreadLocalRequestContext.getContext().getContextPath();
            path = contextPath + '/' + link.getUrl();
        } else {
            if (link.isVisualLink()) {
                path = null;
            } else {
                LOGGER.debug("Link has no item reference, leave url as is");
                path = link.getUrl();
            }
        }
        link.setPath(path);
    }

    private void postProcessLink(Item item) {
        if (item instanceof Link) {
            Link link = (Link) item;
            handleDeadLink(link);
            resolveLinkPath(link);
        }
    }
}

/*
 * Drives the publishing workflow for portal items. createPublicationSet walks a source item with
 * the inner visitor PublicationSetBuilder, which collects item refs, refs to published extension
 * items affected by pages, and refs to content items held in generated-content directories.
 * lockForPublishing, approve, reject and unlock then act on the chosen refs by adding or removing
 * item locks and setting publication status and timestamps. Each public write method runs in one
 * transaction that rolls back on any exception, so a single failing lookup undoes the whole batch.
 * Publish states are computed recursively over container children and stored back on each item.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.foundation.business.caching.GlobalModelCacheManager;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.PublishingBusinessService;
import com.galdalor.portal.foundation.business.service.resolvers.DocumentResolver;
import com.galdalor.portal.foundation.business.service.resolvers.RepositoryResolver;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.DefaultedVisitorAdapter;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PublicationStatus;
import com.galdalor.portal.foundation.domain.conceptual.PublishState;
import com.galdalor.portal.foundation.domain.conceptual.Visitable;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.ContentItem;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.domain.model.ItemList;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.publishing.DeletedPageItem;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublicationSet;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.domain.publishing.ResolvingStrategy;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link PublishingBusinessService}
 */
@Service("publishingBusinessService")
public class PublishingBusinessServiceImpl implements PublishingBusinessService {

    /**
     * Path in the document repository that contains all generated content
     */
    public static final String GENERATED_CONTENT = "/Generated content";

    /**
     * The main item lookup used by every workflow method and by the builder, both for single items
     * and for container children.
     */
    @Autowired
    private ItemDao itemDao;

    @Autowired
    private PortalDao portalDao;

    @Autowired
    @Qualifier("itemHelper")
    private ItemHelper itemHelper;

    @Autowired
    private DeletedPageItemDao deletedPageItemDao;

    @Autowired
    private GlobalModelCacheManager globalModelCacheManager;

    @Autowired
    private DocumentResolver documentResolver;

    @Autowired
    private RepositoryResolver repositoryResolver;

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PublishingBusinessServiceImpl.class);

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public PublicationSet createPublicationSet(SourceItemRef pItemRef) throws ItemNotFoundException {
        LOGGER.debug("createPublicationSet({}/{})", pItemRef.getContextItemName(), pItemRef.getItemName());

        // A new builder is made for each call because it holds the per-run maps and the stored
        // exception, so it must not be shared between calls.
        PublicationSetBuilder publicationSetBuilder = new PublicationSetBuilder(pItemRef);
        return publicationSetBuilder.buildPublicationSet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void lockForPublishing(ItemRefs itemRefs) throws ItemNotFoundException, ItemLockedException {
        // Root links are skipped, so they never get a lock here. Every other referenced item is
        // locked in the order given.
        for (ItemRef itemRef : itemRefs) {
            Item item = itemDao.getByContextItemNameItemName(itemRef.getContextItemName(), itemRef.getItemName());
            if (item instanceof Link && ((Link) item).isRootLink()) {
                continue;
            }
            item.addLock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void approve(ItemRefs itemRefs, String user) throws ItemNotFoundException {
        // One timestamp is taken before the loop, so every item approved in the same call gets the
        // same last-publication time.
        Date lastPublicationTimestamp = new Date();
        for (ItemRef itemRef : itemRefs) {
            Item item = itemDao.getByContextItemNameItemName(itemRef.getContextItemName(), itemRef.getItemName());
            // An item whose next action is neither PUBLISH nor UNPUBLISH keeps its status, but it
            // is still unlocked and time-stamped below.
            if (item.getNextPublishAction() == PublishActionType.PUBLISH) {
                item.setPublicationStatus(PublicationStatus.PUBLISHED);
            } else if (item.getNextPublishAction() == PublishActionType.UNPUBLISH) {
                item.setPublicationStatus(PublicationStatus.UNPUBLISHED);
            }
            item.removeLock();
            item.setLastPublicationTimestamp(lastPublicationTimestamp);
            // After a page is approved, its stored DeletedPageItem records are no longer needed
            // and are removed.
            if (item instanceof Page) {
                removeDeletedPageItems((Page) item);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void reject(ItemRefs itemRefs, String user, String rejectMessage) throws ItemNotFoundException {
        // Rejecting changes no status or timestamp. It only removes the locks, just as unlock
        // does.
        unlockInternal(itemRefs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void unlock(ItemRefs itemRefs) throws ItemNotFoundException {
        unlockInternal(itemRefs);
    }

    /**
     * Unlike lockForPublishing, root links are not skipped here, so removeLock is called on every
     * referenced item.
     */
    private void unlockInternal(ItemRefs itemRefs) throws ItemNotFoundException {
        for (ItemRef itemRef : itemRefs) {
            Item item = itemDao.getByContextItemNameItemName(itemRef.getContextItemName(), itemRef.getItemName());
            item.removeLock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void unlockPortal(String portalName) throws ItemNotFoundException {
        // this will throw an ItemNotFoundException if the item is not found
        itemDao.getByContextItemNameItemName("[BBHOST]", portalName);
        // The lookup above runs first, so an unknown portal name fails before any unlock or cache
        // change happens.
        portalDao.unlockPortal(portalName);
        // invalidate portal structure
        globalModelCacheManager.invalidateCachesForPortal(portalName);
    }

    /**
     * Each record returned for the page is deleted one by one inside the caller's transaction.
     */
    private void removeDeletedPageItems(Page pPage) {
        List<DeletedPageItem> deletedPageItems = deletedPageItemDao.getList(pPage);
        for (DeletedPageItem deletedPageItem : deletedPageItems) {
            deletedPageItemDao.delete(deletedPageItem);
        }
    }

    /**
     * Create an ItemRef out of an Item
     * @param item to use
     * @return an ItemRef representing the Item
     */
    private ItemRef createItemRef(Item item) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Create ItemRef for Item {} ({} - {})", item.getUuid(), item.getItemType(), item.getClass());
        }
        // An item counts as modified after its last publish if it was never published (null
        // timestamp) or its modified time is strictly later. For example, modified 10:05 and
        // published 10:00 gives true, while equal times give false.
        Date modifiedDate = item.getLastModifiedTimestamp();
        Date lastPublicationDate = item.getLastPublicationTimestamp();
        boolean modifiedAfterLastPublish =
                lastPublicationDate == null || modifiedDate.after(lastPublicationDate);
        String itemType = getItemType(item);

        ItemRef itemRef = new ItemRef(item.getContextItemName(),
                item.getName(),
                itemType,
                modifiedAfterLastPublish);

        itemRef.setItem(item);
        itemRef.setPublishActionType(item.getNextPublishAction());
        itemRef.setLastModifiedTimestamp(modifiedDate);
        // This recursion also stores a publish state on the item and, for containers, on every
        // descendant it visits.
        itemRef.setPublishState(recursivelyDeterminePublishState(item));

        // The title is optional. The property's value is cast to String, so a title property
        // holding another type would fail here.
        if (item.getProperty("title") != null) {
            String itemTitle = (String) item.getProperty("title").getValue();
            LOGGER.debug("Adding title '{}'", itemTitle);
            itemRef.setItemTitle(itemTitle);
        }
        return itemRef;
    }

    /**
     * Create an ItemRef out of an Item, which is added to the list of affected items.
     * Many of the properties are not relevant in this object.
     * @param item the affected item
     * @return an ItemRef representing the affected Item
     */
    private ItemRef createAffectedItemRef(Item item) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Create Affected ItemRef for Item {} ({} - {})", item.getUuid(), item.getItemType(), item.getClass());
        }
        Date modifiedDate = item.getLastModifiedTimestamp();
        Date lastPublicationDate = item.getLastPublicationTimestamp();
        boolean modifiedAfterLastPublish =
                lastPublicationDate == null || modifiedDate.after(lastPublicationDate);
        String itemType = getItemType(item);

        ItemRef itemRef = new ItemRef(item.getContextItemName(),
                item.getName(),
                itemType,
                modifiedAfterLastPublish);

        itemRef.setItem(item);
        itemRef.setPublishActionType(item.getNextPublishAction());
        itemRef.setLastModifiedTimestamp(modifiedDate);
        // Unlike createItemRef, this reuses the state already stored on the item and does not
        // recompute it from children.
        itemRef.setPublishState(item.getPublishState());

        if (item.getProperty("title") != null) {
            String itemTitle = (String) item.getProperty("title").getValue();
            LOGGER.debug("Adding title '{}'", itemTitle);
            itemRef.setItemTitle(itemTitle);
        }
        return itemRef;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists(String contextItemName, String itemName) {
        return itemDao.exists(contextItemName, itemName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getItemType(Item item) {
        // The type string is the runtime class's simple name, for example "Page" or "Link", not
        // the ItemType enum.
        return item.getClass().getSimpleName();
    }

    /**
     * Determine the publish state of the specified item. If the item is a container, all the subitems are also checked.
     *
     * @param item to check
     * @return the publish state of the item.
     */
    private PublishState recursivelyDeterminePublishState(Item item) {
        // The state's own status is checked first. NOT_PUBLISHED and UNPUBLISHED win outright. A
        // published item modified after its last publish becomes HAS_MODIFICATIONS. Anything else
        // stays null until the children are checked.
        PublishState publishState = null;
        if (item.getPublicationStatus() == PublicationStatus.NOT_PUBLISHED) {
            publishState = PublishState.NOT_PUBLISHED;
        } else if (item.getPublicationStatus() == PublicationStatus.UNPUBLISHED) {
            publishState = PublishState.UNPUBLISHED;
        } else if (item.getLastPublicationTimestamp() != null
                && item.getLastModifiedTimestamp().after(item.getLastPublicationTimestamp())) {
            publishState = PublishState.HAS_MODIFICATIONS;
        }

        // Check the children in case of a BaseContainer. If there is no publish state determined yet,
        // use the computed publish state from the children.
        // Do not evaluate the children if the item is a Link whose parent is equal to its contextItem
        if (item instanceof BaseContainer &&
                (!(item instanceof Link) || !item.getParentItemName().equals(item.getContextItemName()))) {
            // A Link counts as a container here only when its parent item name differs from its
            // context item name. Every other BaseContainer always has its children evaluated.
            List<? extends Item> children = itemDao.getChildrenForGlobalModel(item.getName(), item.getContextItemName());
            for (Item child : children) {
                // Each child is recursed into even after the state is already set, because the
                // recursion also stores a publish state on every child.
                PublishState childPS = recursivelyDeterminePublishState(child);
                if (publishState == null
                        && (childPS == PublishState.NOT_PUBLISHED
                        || childPS == PublishState.HAS_MODIFICATIONS
                        || childPS == PublishState.HAS_MODIFIED_ITEMS)) {
                    // An UNPUBLISHED or PUBLISHED child does not mark the parent. For example, a
                    // published, unmodified page with one NOT_PUBLISHED child becomes
                    // HAS_MODIFIED_ITEMS.
                    publishState = PublishState.HAS_MODIFIED_ITEMS;
                }
            }
        }

        // PUBLISHED is only the fallback when neither the item's own timestamps nor its children
        // produced a state.
        if (publishState == null && item.getPublicationStatus() == PublicationStatus.PUBLISHED) {
            publishState = PublishState.PUBLISHED;
        }

        if (publishState == null) {
            // This is reached when the status is none of NOT_PUBLISHED, UNPUBLISHED or PUBLISHED
            // and no child marked the item.
            throw new IllegalStateException("Item publish state could not be determined! Item name: " + item.getName());
        }

        // The computed state is written back onto the item as a side effect, and
        // createAffectedItemRef later reads it.
        item.setPublishState(publishState);

        return publishState;
    }

    /**
     * Builder for the PublicationSet;
     *
     * It visits all the items, filtering out illegal ones.
     * For the others, it visits the children and adds the affected items.
     * Finally it adds the contentItems.
     */
    public class PublicationSetBuilder extends DefaultedVisitorAdapter {
        /**
         * Gives the root item and the publish action and resolving strategy applied to it.
         */
        private SourceItemRef sourceItemRef;
        /**
         * Keyed by item name, so a second item with the same name replaces the first ref. Values
         * become the set's item refs.
         */
        private Map<String, ItemRef> itemsToPublishMap;
        /**
         * Published extensions of pages in the set, keyed by item name. This map is kept separate
         * from the items to publish.
         */
        private Map<String, ItemRef> affectedItemsMap;
        /**
         * A list rather than a map, so a content item referenced by several items is added once
         * per reference.
         */
        private List<ContentItemRef> contentItemRefs;

        /**
         * The visit methods cannot throw the checked ItemNotFoundException, so it is stored here
         * and rethrown by buildPublicationSet after the visit returns.
         */
        private ItemNotFoundException exceptionCaught;

        public PublicationSetBuilder(SourceItemRef sourceItemRef) {
            this.sourceItemRef = sourceItemRef;
            this.itemsToPublishMap = new HashMap<String, ItemRef>();
            this.affectedItemsMap = new HashMap<String, ItemRef>();
            this.contentItemRefs = new ArrayList<ContentItemRef>();
        }

        /**
         * A portal is accepted only for REPUBLISH_ALL. Each of its pages and links whose status is
         * PUBLISHED is re-added as PUBLISH, and any other action is rejected.
         */
        public void visitPortal(Portal portal) {
            if (PublishActionType.REPUBLISH_ALL.equals(sourceItemRef.getPublishActionType())) {
                ItemList<Item> items = itemDao.get(portal.getName(), null, null);
                for (Item item : items) {
                    if ((item instanceof Page || item instanceof Link)
                            && PublicationStatus.PUBLISHED.equals(item.getPublicationStatus())) {
                        try {
                            populateMaps(PublishActionType.PUBLISH, item);
                        } catch (ItemNotFoundException e) {
                            // On the first missing item the loop stops, and the remaining pages
                            // and links are not added.
                            exceptionCaught = e;
                            return;
                        }
                    }
                }
                return;
            }
            LOGGER.warn(LogEvents.WARN.PUBLISHING_OF_ILLEGAL_TYPE_ATTEMPTED, portal.getClass().getSimpleName());
            throw new FoundationIllegalArgumentException("Publication type for Portal can only be REPUBLISH_ALL");
        }

        /**
         * The parent root link is checked first, then the linked item if the action calls for it,
         * then the link itself.
         */
        public void visitLink(Link link) {
            LOGGER.debug("item to add is a link");
            inspectLinkAndAddParentIfNavigationRoot(link);

            try {
                if (shouldAddLinkedItem(link)) {
                    Item linkReferencedItem = itemDao.getByUUID(link.getItemRef());
                    populateMaps(sourceItemRef.getPublishActionType(), linkReferencedItem);
                }
                populateMaps(sourceItemRef.getPublishActionType(), link);
            } catch (ItemNotFoundException e) {
                // If the linked item fails to resolve, the link itself is not added, because its
                // populateMaps call comes after.
                exceptionCaught = e;
            }
        }

        public void visitPage(Page page) {
            try {
                populateMaps(sourceItemRef.getPublishActionType(), page);
            } catch (ItemNotFoundException e) {
                exceptionCaught = e;
            }
        }

        public void visitItem(Item item) {
            //void method as it should do nothing, this avoids the execution of visitDefault
        }

        public void visitBaseContainer(BaseContainer baseContainer) {
            //void method as it should do nothing, this avoids the execution of visitDefault
        }

        /**
         * Any visited type that reaches this method is rejected with a warning and a
         * FoundationIllegalArgumentException, which aborts createPublicationSet.
         */
        @Override
        protected void visitDefault(Visitable item) {
            String simpleName = item.getClass().getSimpleName();
            LOGGER.warn(LogEvents.WARN.PUBLISHING_OF_ILLEGAL_TYPE_ATTEMPTED, simpleName);
            throw new FoundationIllegalArgumentException("Item type " + simpleName + " is not allowed to be published");
        }

        /**
         * Recursively populate the maps with ItemRefs
         * Containers like folders and pages are traversed
         * @param pPublishActionType the action to set as next publish action
         * @param item the item to add
         */
        private void populateMaps(PublishActionType pPublishActionType, Item item) throws ItemNotFoundException {
            // A null can arrive here from the link's UUID lookup, so it is stopped before any map
            // is changed.
            if (item == null) {
                throw new IllegalArgumentException("Item can not be null!");
            }

            // Children are handled depth-first before their parent. Links are not descended into
            // here, even though they pass the container test.
            if (item instanceof BaseContainer && !(item instanceof Link)) {
                List<? extends Item> children = itemDao.getChildrenForGlobalModel(item.getName(), item.getContextItemName());
                for (Item child : children) {
                    populateMaps(pPublishActionType, child);
                }
            }

            // Only pages pull in affected items, which are their published extensions.
            if (item instanceof Page) {
                handleAffectedItemsForItem(item);
            }

            // The next action is set before createItemRef, so the ref's publish action reflects
            // it. The item object itself is changed as well.
            item.setNextPublishAction(pPublishActionType);
            ItemRef itemRef = createItemRef(item);
            itemsToPublishMap.put(item.getName(), itemRef);

            // Content references are resolved after the item's own ref is stored.
            handleContentItemRefsForItem(item);
        }

        private void handleAffectedItemsForItem(Item item) {
            LOGGER.debug("handleAffectedItemsForItem({} ({}))", item.getUuid(), item.getItemType());
            // A null result from getExtensions is treated as having no extensions.
            List<Item> extensions = itemDao.getExtensions(item);
            if (extensions != null) {
                for (Item extension : extensions) {
                    // Only extensions that are already PUBLISHED count as affected. Extensions in
                    // other states are left out of the set.
                    if (PublicationStatus.PUBLISHED.equals(extension.getPublicationStatus())) {
                        ItemRef itemRef = createAffectedItemRef(extension);
                        affectedItemsMap.put(extension.getName(), itemRef);
                    }
                }
            }
            LOGGER.debug("handleAffectedItemsForItem finished({} ({}))", item.getUuid(), item.getItemType());
        }

        private void handleContentItemRefsForItem(Item pItem) throws ItemNotFoundException {
            Collection<String> contentItemReferences = itemHelper.getContentItemReferences(pItem);

            for (String contentItemReference : contentItemReferences) {
                // The repository part is the text between the first and second ':'. For example,
                // "cs:@local:doc1" gives "@local", and initContentItemRef later takes "doc1" after
                // the last ':'.
                String repositoryReference = StringUtils.substringBetween(contentItemReference, ":");
                ContentItem contentItem = documentResolver.resolveContentItem(pItem.getContextItemName(), contentItemReference);

                // A leading "@" marks a local repository. Its content is included only if the
                // item's cmis:path starts with that repository's generated-content directory.
                if (repositoryReference.startsWith("@")) { // when dealing with a local repository
                    ContentRepository repository = repositoryResolver.getRepository(pItem.getContextItemName(), contentItemReference);
                    if (((String) contentItem.get("cmis:path")).startsWith(repository.getGeneratedContentDir())) {
                        contentItemRefs.add(initContentItemRef(repository, contentItemReference));
                    }

                } else {  // the document is located on a global repository so only publish it if it is stored in the generated content directory
                    // For a non-local repository, only documents under GENERATED_CONTENT are
                    // included, and the repository is looked up by id under the "[BBHOST]"
                    // context.
                    if (((String) contentItem.get("cmis:path")).startsWith(GENERATED_CONTENT)) {
                        ContentRepository repository = repositoryResolver.getRepositoryById("[BBHOST]", repositoryReference);
                        if (((String) contentItem.get("cmis:path")).startsWith(GENERATED_CONTENT)) {
                            contentItemRefs.add(initContentItemRef(repository, contentItemReference));
                        }
                    }
                }
            }
        }

        /**
         * The content ref's context is the repository id rather than the referring item's context.
         */
        private ContentItemRef initContentItemRef(ContentRepository repository, String contentItemReference) {
            ContentItemRef contentItemRef = new ContentItemRef();
            contentItemRef.setContextItemName(repository.getRepositoryId());
            contentItemRef.setItemName(StringUtils.substringAfterLast(contentItemReference, ":"));

            return contentItemRef;
        }

        /**
         * The target of the link is added for PUBLISH, and for UNPUBLISH only with
         * WITH_LINKED_ITEMS. Other actions, or a link without an item reference, add only the
         * link.
         */
        private boolean shouldAddLinkedItem(Link rootLink) {
            return rootLink.getItemRef() != null
                    && (sourceItemRef.getPublishActionType() == PublishActionType.PUBLISH || (sourceItemRef.getPublishActionType() == PublishActionType.UNPUBLISH && sourceItemRef.getResolvingStrategy() == ResolvingStrategy.WITH_LINKED_ITEMS));
        }

        /**
         * This runs only for PUBLISH. If the link's parent is a root link, that parent is added on
         * its own without its children, because it goes through createItemRef and not
         * populateMaps.
         */
        private void inspectLinkAndAddParentIfNavigationRoot(Link link) {
            PublishActionType publishActionType = sourceItemRef.getPublishActionType();
            if (publishActionType == PublishActionType.PUBLISH) {
                try {
                    Item parentItem =
                            itemDao.getByContextItemNameItemName(link.getContextItemName(), link.getParentItemName());

                    if (parentItem != null && parentItem.getItemType() == ItemType.LINK && ((Link) parentItem).isRootLink()) {
                        parentItem.setNextPublishAction(publishActionType);
                        ItemRef parentItemRef = createItemRef(parentItem);
                        itemsToPublishMap.put(parentItem.getName(), parentItemRef);
                    }
                } catch (ItemNotFoundException e) {
                    // A missing parent is only logged, and the link is still processed.
                    LOGGER.debug("inspectLinkAndAddParentIfNavigationRoot parent {}-{} was not found", link.getContextItemName(), link.getParentItemName());
                }
            }
        }


        /**
         * Builds up the publication set based on the source item ref and return it.
         * Will return all items that <i>may</i> be published or unpublished. This is up to the user
         * to decide, based on the publish state and modifications these items are automatically excluded/included
         *
         * @return a publication set filled with item-, affectedItem and content refs
         */
        public PublicationSet buildPublicationSet() throws ItemNotFoundException {
            // The root item's runtime type picks the visit method, so the kind of item decides how
            // the set is built.
            Item rootItem =
                    itemDao.getByContextItemNameItemName(sourceItemRef.getContextItemName(),
                            sourceItemRef.getItemName());

            rootItem.visit(this);
            if (exceptionCaught != null) {
                throw exceptionCaught;
            }

            // The values come from HashMaps, so the order of refs in the set does not follow visit
            // order.
            ItemRefs itemRefs = new ItemRefs(itemsToPublishMap.values());
            ItemRefs affectedItemRefs = new ItemRefs(affectedItemsMap.values());

            PublicationSet publicationSet = new PublicationSet();
            publicationSet.setItemRefs(itemRefs);
            publicationSet.setAffectedItemRefs(affectedItemRefs);
            publicationSet.setContentItemRefs(contentItemRefs);
            return publicationSet;
        }

    }
}

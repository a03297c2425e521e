/*
 * Moves portal content between environments as bundles. export gathers the requested portals,
 * pages, containers, widgets and links into a new Bundle, together with each item's current rights
 * and, for pages, references to items deleted from them. executePublishingProcess applies a bundle
 * inside one transaction in a fixed order: check that every item has a next publish action, run an
 * unpublish pass, run a publish pass, write rights, then pre-transform the published items into
 * cache entities. Per-item outcomes build up in the shared PublishResult, and after each phase
 * validatePublishResults throws PublishingException when errors are flagged, which rolls the
 * transaction back. repopulateCache takes the returned map and refreshes or invalidates global
 * model cache entries.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.GlobalModelCacheManager;
import com.galdalor.portal.foundation.business.exceptions.MissingDependenciesException;
import com.galdalor.portal.foundation.business.exceptions.MissingDependencyException;
import com.galdalor.portal.foundation.business.exceptions.PublishingException;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.process.PortalCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.process.PublishingBusinessProcess;
import com.galdalor.portal.foundation.business.process.helper.ImportExportHelper;
import com.galdalor.portal.foundation.business.service.DeletedPageItemBusinessService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.PortalBusinessService;
import com.galdalor.portal.foundation.business.service.PublishingBusinessService;
import com.galdalor.portal.foundation.business.service.resolvers.RepositoryResolver;
import com.galdalor.portal.foundation.business.service.transformers.GlobalModelTransformationHelper;
import com.galdalor.portal.foundation.commons.exceptions.ContextNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.utils.LocalSystem;
import com.galdalor.portal.foundation.domain.caching.GlobalModelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemExtension;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.domain.publishing.Bundle;
import com.galdalor.portal.foundation.domain.publishing.BundleRight;
import com.galdalor.portal.foundation.domain.publishing.DeletedPageItem;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.domain.publishing.PublishResult;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItem;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItemLog;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItemLogLevel;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItemLogType;
import com.galdalor.portal.foundation.integration.persistence.api.LinkDao;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;
import com.galdalor.portal.foundation.security.Right;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring service bean. Collaborators marked final come through the constructor; the others are
 * field-injected and can also be replaced through the setters at the end of the class.
 */
@Service(value = "publishingBusinessProcess")
public class PublishingBusinessProcessImpl implements PublishingBusinessProcess {
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PublishingBusinessProcessImpl.class);
    private final PortalBusinessService portalBusinessService;
    private final ItemBusinessService<Page> pageBusinessService;
    private final ItemBusinessService<Widget> widgetBusinessService;
    private final ItemBusinessService<Container> containerBusinessService;
    private final PortalCatalogBusinessProcess portalCatalogBusinessProcess;
    private final PublishingBusinessService publishingBusinessService;
    private final LinkBusinessService linkBusinessService;
    /**
     * Builds the cache entities returned by executePublishingProcess; every call in this class
     * passes -1 and false.
     */
    private final GlobalModelTransformationHelper globalModelTransformationHelper;
    /**
     * Read for cached link entities and extending-item entities during pre-transformation, and
     * written to or invalidated in repopulateCache.
     */
    private final GlobalModelCacheManager globalModelCacheManager;
    @Autowired
    @Qualifier("publishingBusinessProcessLogger")
    private PublishingBusinessProcessLogger publishingBusinessProcessLogger;
    @Autowired
    private DeletedPageItemBusinessService deletedPageItemBusinessService;
    @Autowired
    @Qualifier("itemBusinessService")
    private ItemBusinessService itemBusinessService;
    @Autowired
    private RepositoryResolver repositoryResolver;
    @Autowired
    private ItemHelper itemHelper;
    /**
     * Its current session is flushed and cleared after each item is published, unpublished or has
     * its rights updated.
     */
    @Autowired
    private SessionFactory sessionFactory;
    /**
     * Used only by validateTemplateForItem, to check that a referenced template exists.
     */
    private final UnsecuredItemDao unsecuredItemDao;

    @Autowired
    @Qualifier("linkDao")
    private LinkDao linkDao;

    @Autowired
    public PublishingBusinessProcessImpl(
            @Qualifier("portalBusinessService") PortalBusinessService pPortalBusinessService,
            @Qualifier("pageBusinessService") ItemBusinessService<Page> pPageBusinessService,
            @Qualifier("containerBusinessService") ItemBusinessService<Container> pContainerBusinessService,
            @Qualifier("widgetBusinessService") ItemBusinessService<Widget> pWidgetBusinessService,
            @Qualifier("portalCatalogBusinessProcess") PortalCatalogBusinessProcess pPortalCatalogBusinessProcess,
            @Qualifier("publishingBusinessService") PublishingBusinessService pPublishingBusinessService,
            @Qualifier("linkBusinessService") LinkBusinessService pLinkBusinessService,
            @Qualifier("globalModelTransformationHelper") GlobalModelTransformationHelper pGlobalModelTransformationHelper,
            @Qualifier("globalModelCacheManager") GlobalModelCacheManager pGlobalModelCacheManager,
            @Qualifier("unsecuredItemDao") UnsecuredItemDao pUnsecuredItemDao) {
        this.portalBusinessService = pPortalBusinessService;
        this.pageBusinessService = pPageBusinessService;
        this.containerBusinessService = pContainerBusinessService;
        this.widgetBusinessService = pWidgetBusinessService;
        this.portalCatalogBusinessProcess = pPortalCatalogBusinessProcess;
        this.publishingBusinessService = pPublishingBusinessService;
        this.linkBusinessService = pLinkBusinessService;
        this.globalModelTransformationHelper = pGlobalModelTransformationHelper;
        this.globalModelCacheManager = pGlobalModelCacheManager;
        this.unsecuredItemDao = pUnsecuredItemDao;
    }

    /**
     * @param pItemRefs Item references containing items that should be exported
     * @return A bundle containing exported items and bundleID
     * @throws FoundationException When an error occurs during item export.
     */
    @Override
    public Bundle export(ItemRefs pItemRefs) throws FoundationException {
        // Null or empty input is rejected here, so an export never produces a bundle without
        // requested items.
        if (pItemRefs == null || pItemRefs.isEmpty()) {
            throw new FoundationIllegalArgumentException("Input parameter 'itemRefs' can not be null or empty!");
        }
        return doExport(pItemRefs);
    }

    /**
     * Processes the references in order into one new bundle. If a reference's item cannot be
     * found, it is recorded as missing and the loop continues. A missing context aborts the whole
     * export after a warning.
     */
    private Bundle doExport(ItemRefs pItemRefs) throws FoundationException {
        Bundle exportResult = new Bundle();
        // A random UUID identifies each bundle. The name joins the local host name, that id and
        // the current epoch milliseconds with ' :: ' separators.
        exportResult.setBundleId(UUID.randomUUID().toString());
        exportResult.setBundleName(LocalSystem.HOSTNAME + " :: " + exportResult.getBundleId() + " :: "
                + System.currentTimeMillis());

        for (ItemRef iRef : pItemRefs) {
            LOGGER.debug("Exporting item: {} ({})", iRef.getItemName(), iRef.getItemType());
            try {
                addPortalItemsToBundle(iRef, exportResult);
                // Deleted page items are collected only for page references, and only after the
                // page itself was added. If the page lookup above threw, this step is skipped.
                if (ItemType.PAGE.equals(ItemType.fromString(iRef.getItemType()))) {
                    addDeletedPageItems(iRef, exportResult);
                }
            } catch (ContextNotFoundException e) {
                LOGGER.warn(LogEvents.WARN.PUBLISHING_NO_CONTEXT_FOUND, iRef.getContextItemName());
                throw e;
            } catch (ItemNotFoundException e) {
                // ItemNotFoundException from either step lands here. A page whose deleted items
                // cannot be read is therefore also reported as missing, even though the page
                // itself was already added.
                exportResult.addMissingItemRef(iRef);
            }
        }
        return exportResult;
    }

    /**
     * Loads the page again through the page service and turns each of its DeletedPageItem records
     * into a deleted-item reference on the bundle. A page with no records adds nothing.
     */
    private void addDeletedPageItems(ItemRef pItemRef, Bundle pBundle) throws ItemNotFoundException {
        Page page = pageBusinessService.getItem(pItemRef.getContextItemName(), pItemRef.getItemName(), false);
        List<DeletedPageItem> deletedPageItems = deletedPageItemBusinessService.getList(page);

        for (DeletedPageItem deletedPageItem : deletedPageItems) {
            ItemRef itemRef = createDeletedItemRef(page, deletedPageItem);
            pBundle.getDeletedItemRefs().add(itemRef);
        }
    }

    /**
     * The reference takes its context from the page, not from the deleted record, and its name,
     * type and title from the record. The fourth constructor argument is true for every reference
     * built here.
     */
    private ItemRef createDeletedItemRef(Page pPage, DeletedPageItem pDeletedPageItem) {
        ItemRef itemRef =
                new ItemRef(pPage.getContextItemName(), pDeletedPageItem.getItemName(),
                        pDeletedPageItem.getItemType(), true);
        itemRef.setItemTitle(pDeletedPageItem.getItemTitle());
        return itemRef;
    }

    /**
     * Dispatches on the exact simple class name held in the reference type; for example, 'Page'
     * goes to the page service. Portals are looked up by item name alone, all other types by
     * context and item name. Each item is added untransformed and is followed by a BundleRight
     * holding its current rights. If the lookup throws, neither the item nor its rights are added.
     */
    private void addPortalItemsToBundle(ItemRef iRef, Bundle exportResult) throws FoundationStructureException,
            ItemNotFoundException {
        String itemRefType = iRef.getItemType();
        String itemName = iRef.getItemName();

        if (Portal.class.getSimpleName().equals(itemRefType)) {
            exportResult.addItem(portalBusinessService.getUntransformedPortal(itemName));
            addRights(exportResult, iRef, portalBusinessService.getRightsForItem(itemName));
        } else {
            String contextItemName = iRef.getContextItemName();
            if (Page.class.getSimpleName().equals(itemRefType)) {
                exportResult.addItem(pageBusinessService.getUntransformedItem(contextItemName, itemName));

                addRights(exportResult, iRef, pageBusinessService.getRightsForItem(contextItemName, itemName));
            } else if (Container.class.getSimpleName().equals(itemRefType)) {
                exportResult.addItem(containerBusinessService.getUntransformedItem(contextItemName, itemName));

                addRights(exportResult, iRef, containerBusinessService.getRightsForItem(contextItemName, itemName));
            } else if (Widget.class.getSimpleName().equals(itemRefType)) {
                exportResult.addItem(widgetBusinessService.getUntransformedItem(contextItemName, itemName));

                addRights(exportResult, iRef, widgetBusinessService.getRightsForItem(contextItemName, itemName));
            } else if (Link.class.getSimpleName().equals(itemRefType)) {
                exportResult.addItem(linkBusinessService.getUntransformedLink(contextItemName, itemName));

                addRights(exportResult, iRef, linkBusinessService.getRightsForItem(contextItemName, itemName));
            } else {
                // A null type or any name other than the five handled ones, for example
                // 'Template', reaches this exception.
                throw new FoundationStructureException("Unknown itemType: " + itemRefType + " for item: " + itemName);
            }
        }
    }

    /**
     * Stores the rights under the reference's own context, name and type, which publishSecurity
     * later uses to find the matching result entry.
     */
    private void addRights(Bundle exportResult, ItemRef iRef, List<Right<? extends Sid>> rightsList) {
        BundleRight bundleRight =
                new BundleRight(iRef.getContextItemName(), iRef.getItemName(), iRef.getItemType(), rightsList);
        exportResult.getBundleRights().add(bundleRight);
    }

    /**
     * Performs bundle publishing: unpublishes and publishes the bundle items, updates their rights and
     * pre-transforms the published items for the cache.
     * @param pBundle         A bundle containing items that should be published.
     * @param pPublishResult  Status information containing the publishing results.
     * @return The pre-transformed cache entities per item.
     * @throws PublishingException When an error occurs during publishing
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = PublishingException.class)
    public Map<Item, GlobalModelCacheEntity> executePublishingProcess(Bundle pBundle,
            PublishResult pPublishResult) throws PublishingException {
        // Each phase relies on the previous ones: unpublishing runs before publishing, and rights
        // are written only after both passes. Any phase that leaves errors on the result throws
        // PublishingException, and the rollbackFor setting turns that into a rollback of every
        // earlier phase.
        validateBundleIsPublishable(pBundle, pPublishResult);
        publish(pBundle, pPublishResult, PublishActionType.UNPUBLISH);
        publish(pBundle, pPublishResult, PublishActionType.PUBLISH);
        publishSecurity(pBundle, pPublishResult);
        // Reached only when no phase threw. The map is built from the bundle's items after all of
        // their changes have been flushed.
        return populateTransformResult(pBundle);
    }

    /**
     * Checks all eight item lists before anything in the database is changed. Reports for every
     * offending item are gathered first, and then validatePublishResults decides whether to throw.
     */
    private void validateBundleIsPublishable(Bundle pBundle, PublishResult pPublishResult)
            throws PublishingException {
        validateItemCollectionIsPublishable(pBundle.getPortals(), pPublishResult);
        validateItemCollectionIsPublishable(pBundle.getPortalPages(), pPublishResult);
        validateItemCollectionIsPublishable(pBundle.getPortalContainers(), pPublishResult);
        validateItemCollectionIsPublishable(pBundle.getPortalWidgets(), pPublishResult);
        validateItemCollectionIsPublishable(pBundle.getPages(), pPublishResult);
        validateItemCollectionIsPublishable(pBundle.getContainers(), pPublishResult);
        validateItemCollectionIsPublishable(pBundle.getWidgets(), pPublishResult);
        validateItemCollectionIsPublishable(pBundle.getLinks(), pPublishResult);
        validatePublishResults(pPublishResult); // in case the iteration above logged any errors, we throw an exception
    }

    /**
     * Items with a null next publish action would be skipped by both passes in
     * filterItemsByPublishAction, so they are reported here through the process logger.
     */
    private void validateItemCollectionIsPublishable(Collection<? extends Item> items, PublishResult publishResult) {
        for (Item item : items) {
            if (item.getNextPublishAction() == null) {
                publishingBusinessProcessLogger.logNoPublishAction(item, publishResult);
            }
        }
    }

    /**
     * Does nothing unless the result's error flag is set. When it is set, every log of every
     * result item, not only the errors, goes through logAndSetError before the exception is
     * thrown.
     */
    private void validatePublishResults(PublishResult pPublishResult) throws PublishingException {
        if (pPublishResult.getHasErrors()) {
            for (PublishResultItem publishResultItem : pPublishResult.getPublishResultItems()) {
                String contextName = publishResultItem.getContextItemName();
                String itemName = publishResultItem.getItemName();
                List<PublishResultItemLog> logs = publishResultItem.getLogs();
                for (PublishResultItemLog log : logs) {
                    publishingBusinessProcessLogger.logAndSetError(pPublishResult, contextName, itemName, log);
                }
            }
            // The exception type matches rollbackFor on the transactional methods, so throwing it
            // undoes the changes of the whole publishing process.
            throw new PublishingException("Publishing error occurred! Rollback the transaction.");
        }
    }

    /**
     * Runs one pass, unpublish or publish, over the bundle; executePublishingProcess calls it
     * twice with the same bundle and result. A missing target portal is logged and recorded, but
     * the pass still continues.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = PublishingException.class)
    public void publish(Bundle pBundle, PublishResult pPublishResult, PublishActionType pPublishActionType)
            throws PublishingException {

        try {
            // The target portal is looked up in the [BBHOST] context under the bundle's override
            // context name; only ItemNotFoundException is handled.
            itemBusinessService.getUntransformedItem("[BBHOST]", pBundle.getOverrideContextItemName());
        } catch (ItemNotFoundException inf) {
            final String error = "Target Portal '" + pBundle.getOverrideContextItemName() + "' does not exist";

            LOGGER.error(LogEvents.ERROR.PUBLISHING_TARGET_PORTAL_NOT_FOUND, pBundle.getOverrideContextItemName());

            // The message is added only while the error log list is empty, so two passes over the
            // same result record it at most once.
            if (pPublishResult.getPublishResultErrorLogs().size() == 0) {
                pPublishResult.getPublishResultErrorLogs().add(error);
            }

        }

        // Runs before dispatch on every pass, so both the unpublish pass and the publish pass see
        // the bundle after this helper has been applied to it.
        ImportExportHelper.overrideContextItemName(pBundle);

        // Any action other than UNPUBLISH, including null, takes the publish branch.
        if (pPublishActionType == PublishActionType.UNPUBLISH) {
            doUnpublish(pBundle, pPublishResult);
        } else {
            doPublish(pBundle, pPublishResult);
        }
    }

    /**
     * Handles only items marked PUBLISH. Portals come first, then the catalog copies of pages,
     * containers and widgets, then regular pages, containers, widgets and links. Within each list,
     * parents are published before children. The final check throws if any entry was flagged with
     * errors.
     */
    private void doPublish(Bundle pBundle, PublishResult pPublishResult) throws PublishingException {
        PublishActionType actionType = PublishActionType.PUBLISH;
        validateAndPublishItems(pBundle.getPortals(), pPublishResult, actionType, false);
        validateAndPublishItems(pBundle.getPortalPages(), pPublishResult, actionType, true);
        validateAndPublishItems(pBundle.getPortalContainers(), pPublishResult, actionType, true);
        validateAndPublishItems(pBundle.getPortalWidgets(), pPublishResult, actionType, true);
        validateAndPublishItems(pBundle.getPages(), pPublishResult, actionType, false);
        validateAndPublishItems(pBundle.getContainers(), pPublishResult, actionType, false);
        validateAndPublishItems(pBundle.getWidgets(), pPublishResult, actionType, false);
        validateAndPublishItems(pBundle.getLinks(), pPublishResult, actionType, false);
        validatePublishResults(pPublishResult);
    }

    /**
     * Handles only items marked UNPUBLISH, walking the lists in roughly the reverse order of
     * doPublish: links first, catalog pages last. Portals are never unpublished here.
     */
    private void doUnpublish(Bundle pBundle, PublishResult pPublishResult) throws PublishingException {
        PublishActionType action = PublishActionType.UNPUBLISH;
        validateAndPublishItems(pBundle.getLinks(), pPublishResult, action, false);
        validateAndPublishItems(pBundle.getWidgets(), pPublishResult, action, false);
        validateAndPublishItems(pBundle.getContainers(), pPublishResult, action, false);
        validateAndPublishItems(pBundle.getPages(), pPublishResult, action, false);
        validateAndPublishItems(pBundle.getPortalWidgets(), pPublishResult, action, true);
        validateAndPublishItems(pBundle.getPortalContainers(), pPublishResult, action, true);
        validateAndPublishItems(pBundle.getPortalPages(), pPublishResult, action, true);
        // Runs after every list, so items deleted from pages are unpublished last and their
        // failures are included in the check below.
        unpublishDeletedPageItems(pBundle.getDeletedItemRefs(), pPublishResult);
        validatePublishResults(pPublishResult);
    }

    /**
     * Applies the map built by executePublishingProcess to the global model cache. Unpublished
     * items and LINK-typed items are invalidated. Other items only replace an entry that is
     * already cached, so an item that was never cached stays uncached. Every item then also
     * invalidates each content item it references, resolved against the item's context.
     */
    @Override
    public void repopulateCache(Map<Item, GlobalModelCacheEntity> preTransformed) throws PublishingException {
        for (Map.Entry<Item, GlobalModelCacheEntity> entry : preTransformed.entrySet()) {
            Item item = entry.getKey();
            if (PublishActionType.UNPUBLISH.equals(item.getNextPublishAction())
                    || ItemType.LINK.equals(item.getItemType())) {
                globalModelCacheManager.invalidateCachesByItem(item);
            } else if (globalModelCacheManager.getGlobalModelCacheEntity(item, -1) != null) {
                globalModelCacheManager.addElementToCache(item, -1, entry.getValue());
            }

            Collection<String> contentRefs = itemHelper.getContentItemReferences(item);
            for (String contentRef : contentRefs) {
                try {
                    String resolvedContentRef =
                            repositoryResolver.resolveRepository(item.getContextItemName(), contentRef);

                    globalModelCacheManager.invalidateContentItem(resolvedContentRef);
                } catch (ItemNotFoundException e) {
                    LOGGER.debug("ContextItemName {} does not exist while resolving {}", item.getContextItemName(),
                            contentRef);
                }
            }
        }
    }

    /**
     * Unpublishes everything in one context without a bundle: all links first, then pages that are
     * not master pages through the page service, then master pages through the catalog process.
     * The result entries are created with empty names and never returned, so failures caught in
     * unpublishItem are not reported to the caller.
     */
    @Override
    @Transactional(readOnly = false,
            propagation = Propagation.REQUIRED,
            rollbackFor = PublishingException.class)
    public void clearPortalForRepublish(String contextName) throws ItemNotFoundException {
        List<Link> links = linkDao.get(contextName, null, null);
        // Links and pages are both loaded before anything is unpublished, so the set of pages
        // handled below is fixed up front.
        List<Page> pages = pageBusinessService.getItems(contextName, null, null, -1);

        for (Link link : links) {
            PublishResultItem publishResultItem = new PublishResultItem("", "", Link.class.getSimpleName());
            unpublishItem(link, publishResultItem, false);
        }

        // Master pages are left for the second loop, so every regular page is unpublished before
        // any master page.
        for (Page page : pages) {
            if (!page.isMasterPage()) {
                PublishResultItem publishResultItem = new PublishResultItem("", "", Page.class.getSimpleName());
                unpublishItem(page, publishResultItem, false);
            }
        }

        for (Page page : pages) {
            if (page.isMasterPage()) {
                PublishResultItem publishResultItem = new PublishResultItem("", "", Page.class.getSimpleName());
                // Passing true routes master pages to portalCatalogBusinessProcess.unpublish
                // instead of the page service.
                unpublishItem(page, publishResultItem, true);
            }
        }

    }

    /**
     * Builds entities in this order: links, regular items, catalog items, portals. The keys go
     * into a HashMap, so iteration in repopulateCache does not follow this order, and a later put
     * for an equal key replaces the earlier value.
     */
    private Map<Item, GlobalModelCacheEntity> populateTransformResult(Bundle bundle) throws PublishingException {
        Map<Item, GlobalModelCacheEntity> transformResult = new HashMap<>();
        addLinkTransformations(bundle.getLinks(), bundle.getOverrideContextItemName(), transformResult);
        addItemTransformations(bundle.getWidgets(), transformResult);
        addItemTransformations(bundle.getContainers(), transformResult);
        addItemTransformations(bundle.getPages(), transformResult);
        addPortalCatalogTransformations(bundle.getPortalWidgets(), transformResult);
        addPortalCatalogTransformations(bundle.getPortalContainers(), transformResult);
        addPortalCatalogTransformations(bundle.getPortalPages(), transformResult);
        addItemTransformations(bundle.getPortals(), transformResult);
        return transformResult;
    }

    /**
     * Bundle links are stored with a null entity and are not pre-transformed; their cached parent
     * links are added through addParentLinkTransformation. The context's cached link entities are
     * read once and reused at every level of the walk.
     */
    private void addLinkTransformations(List<Link> links, String pContextItemName,
            Map<Item, GlobalModelCacheEntity> transformedItems) throws PublishingException {
        Set<GlobalModelCacheEntity> linkItems = this.globalModelCacheManager.
                getGlobalModelCacheEntitiesForType(pContextItemName, ItemType.LINK);
        List<Link> parentLinks = new ArrayList<>();

        for (Link link : links) {
            transformedItems.put(link, null);
            parentLinks.add(link);
        }

        addParentLinkTransformation(parentLinks, pContextItemName, transformedItems, linkItems);
    }

    /**
     * Walks up the parent chain one level per round. For each LINK-typed child, every cached link
     * whose name equals the child's parent name is stored with its cached entity and becomes a
     * child for the next round. If no cached link matched, the parent is loaded from the DAO and
     * walked further, but it is not stored. Example: C's parent B is cached and B's parent A is
     * not. Round one stores B, round two loads A, and round three continues from A.
     */
    private void addParentLinkTransformation(List<Link> children, String contextItemName,
            Map<Item, GlobalModelCacheEntity> transformedItems, Set<GlobalModelCacheEntity> linkItems) {
        List<Link> parents = new ArrayList<>();

        while (!children.isEmpty()) {
            for (Link parent : children) {
                // Entries not of type LINK are skipped and contribute no parents to the next
                // round.
                if (!ItemType.LINK.equals(parent.getItemType())) {
                    continue;
                }
                int parentsSize = parents.size();
                for (GlobalModelCacheEntity linkEntity : linkItems) {
                    Item cachedItem = linkEntity.getCachedItem();

                    if (cachedItem.getName().equals(parent.getParentItemName())) {
                        // The cached parent takes over the child's next publish action before it
                        // is stored in the map.
                        cachedItem.setNextPublishAction(parent.getNextPublishAction());
                        transformedItems.put(cachedItem, linkEntity);
                        parents.add((Link) cachedItem);

                    }
                }

                // An unchanged size means no cached link matched this child's parent name.
                if (parents.size() == parentsSize) {
                    try {
                        Link parentLink =
                                linkDao.getByContextItemNameItemName(contextItemName, parent.getParentItemName());
                        parents.add(parentLink);
                    } catch (ItemNotFoundException e) {
                        LOGGER.debug("Parent link with uuid {} doesn't exist. Maybe it was unpublished",
                                parent.getUuid());
                    }
                }

            }

            // The parents found in this round become the children of the next one; an empty list
            // ends the loop.
            children = parents;
            parents = new ArrayList<>();
        }

    }

    /**
     * For each catalog item not being unpublished, pre-transforms the item and also re-transforms
     * every cached item that extends it. An extending item that can no longer be found is skipped
     * with a debug message.
     */
    private void addPortalCatalogTransformations(List<? extends Item> items,
            Map<Item, GlobalModelCacheEntity> transformedItems) throws PublishingException {
        for (Item item : items) {
            try {
                if (!PublishActionType.UNPUBLISH.equals(item.getNextPublishAction())) {
                    transformedItems.put(item,
                            globalModelTransformationHelper.createGlobalModelCacheEntity(item, -1, false));
                    Set<GlobalModelCacheEntity> entities =
                            globalModelCacheManager.getGlobalModelCacheEntitiesOfExtendingItems(item);
                    for (GlobalModelCacheEntity entity : entities) {
                        try {
                            transformedItems.put(entity.getCachedItem(),
                                    globalModelTransformationHelper.createGlobalModelCacheEntity(entity.getCachedItem(),
                                            -1, false));
                        } catch (ItemNotFoundException e) {
                            LOGGER.debug("The item {} was not found during master page extensions transformation," +
                                    " it may have been unpublished", entity.getCachedItem().getUuid());
                        }
                    }
                }
            } catch (ItemNotFoundException e) {
                // A failure on the catalog item itself aborts the whole result, unlike a failure
                // on an extending item above.
                LOGGER.error(LogEvents.ERROR.PUBLISHING_TARGET_DURING_CATALOG_TRANSFORMATION, item, e.getMessage());
                throw new PublishingException("Error during cached item pre-transformation", e);
            }
        }
    }

    /**
     * Pre-transforms every item whose next action is not UNPUBLISH, including items whose action
     * is null; unpublished items get no entry here. Any ItemNotFoundException aborts with
     * PublishingException, which rolls back the publishing transaction.
     */
    private void addItemTransformations(List<? extends Item> items, Map<Item, GlobalModelCacheEntity> transformedItems)
            throws PublishingException {
        for (Item item : items) {
            try {
                if (!PublishActionType.UNPUBLISH.equals(item.getNextPublishAction())) {
                    transformedItems.put(item,
                            globalModelTransformationHelper.createGlobalModelCacheEntity(item, -1,
                                    false));
                }
            } catch (ItemNotFoundException e) {
                LOGGER.error(LogEvents.ERROR.PUBLISHING_TARGET_DURING_TRANSFORMATION, item, e.getMessage());
                throw new PublishingException("Error during cached item pre-transformation", e);
            }
        }
    }

    /**
     * Writes the exported rights to the target items, skipping items that this bundle unpublishes.
     * Each update is flushed separately. A failure is logged and recorded as an ERROR on that
     * item's result entry, and the result's flag is set when the entry then reports errors. The
     * final check therefore throws only after every right has been tried.
     */
    private void publishSecurity(Bundle bundle, PublishResult publishResult) throws PublishingException {
        List<BundleRight> bundleRights = filterUnpublishedItemsRights(bundle);
        for (BundleRight bundleRight : bundleRights) {
            // The result entry is found by the same context, name and type that addRights stored
            // on the BundleRight.
            PublishResultItem pri = publishResult.getPRItem(bundleRight.getContextItemName(),
                    bundleRight.getItemName(), bundleRight.getItemType());
            List<Right<? extends Sid>> rights = bundleRight.getRights();
            try {
                ImportExportHelper.updateRightsForItem(bundleRight.getContextItemName(), bundleRight.getItemName(),
                        bundleRight.getItemType(), rights, itemBusinessService);
                flushAndClearSession();
            } catch (FoundationException e) {
                LOGGER.error(LogEvents.ERROR.PUBLISHING_SECURITY_RIGHT_UPDATE_FAILURE,
                        bundleRight.getContextItemName(),
                        bundleRight.getItemName(), e.getMessage());
                pri.addLog(new PublishResultItemLog(PublishResultItemLogLevel.ERROR,
                        PublishResultItemLogType.SECURITY_RIGHT_UPDATE_FAILURE,
                        "Item " + bundleRight.getItemType() + "(" + bundleRight.getItemName() + ") not found"));
            }
            if (pri.getHasErrors()) {
                publishResult.setHasErrors(true);
            }
        }

        validatePublishResults(publishResult);
    }

    /**
     * Returns a copy of the bundle's rights, minus those belonging to items marked UNPUBLISH. A
     * match needs equal item type and name; the context is not compared. A matched item is removed
     * from the candidates, so one unpublished item cancels at most one right. Example: an item
     * 'home' of type PAGE marked UNPUBLISH removes the first PAGE right named 'home', and a second
     * such right stays.
     */
    private List<BundleRight> filterUnpublishedItemsRights(Bundle bundle) {
        List<BundleRight> bundleRights = new ArrayList<>();
        bundleRights.addAll(bundle.getBundleRights());
        List<Item> allItems = new ArrayList<>();
        allItems.addAll(bundle.getWidgets());
        allItems.addAll(bundle.getContainers());
        allItems.addAll(bundle.getPages());
        allItems.addAll(bundle.getPortals());
        allItems.addAll(bundle.getPortalPages());
        allItems.addAll(bundle.getPortalContainers());
        allItems.addAll(bundle.getPortalWidgets());
        allItems.addAll(bundle.getLinks());

        Iterator<BundleRight> rightsIterator = bundleRights.iterator();
        while (rightsIterator.hasNext()) {
            BundleRight right = rightsIterator.next();
            ItemType rightItemType = ItemType.fromString(right.getItemType());
            String itemName = right.getItemName();
            final Iterator<Item> itemIterator = allItems.iterator();
            while (itemIterator.hasNext()) {
                Item item = itemIterator.next();
                if (item.getItemType().equals(rightItemType)
                        && item.getName().equals(itemName)
                        && PublishActionType.UNPUBLISH
                                .equals(item.getNextPublishAction())) {
                    rightsIterator.remove();
                    itemIterator.remove();
                    break;
                }
            }
        }
        return bundleRights;
    }

    /**
     * Processes only the items whose next action equals the requested one. Publishing orders them
     * parents first and unpublishing orders them children first, by extension and parent
     * hierarchy. A dependency is therefore published before its dependants and unpublished after
     * them.
     */
    private <T extends Item> void validateAndPublishItems(List<T> items, PublishResult publishResult,
            PublishActionType publishActionType, boolean isCatalogItem) {
        List<T> filteredItems = filterItemsByPublishAction(items, publishActionType);
        if (filteredItems.size() == 0) {
            return;
        }
        ImportExportHelper.OrderingMode publishOrUnpublishOrder =
                publishActionType == PublishActionType.PUBLISH ? ImportExportHelper.OrderingMode.PARENTS_FIRST
                        : ImportExportHelper.OrderingMode.CHILDREN_FIRST;
        List<T> orderedItems =
                ImportExportHelper.orderItemsByExtensionAndParentHierarchy(filteredItems, publishOrUnpublishOrder);
        for (T item : orderedItems) {
            validateAndPublishItem(item, publishResult, isCatalogItem);
        }
    }

    /**
     * Compares by identity, which is exact for enum constants; items with a null action match
     * neither pass. The returned list cannot be modified by the caller.
     */
    private static <T extends Item> List<T> filterItemsByPublishAction(List<T> items,
            PublishActionType publishActionType) {
        final List<T> filteredItems = new LinkedList<>();
        for (T item : items) {
            if (item.getNextPublishAction() == publishActionType) {
                filteredItems.add(item);
            }
        }
        return Collections.unmodifiableList(filteredItems);
    }

    /**
     * Creates one result entry per item and always adds it to the result, even when the action is
     * neither PUBLISH nor UNPUBLISH. Dependency checks run only before publishing.
     */
    private <T extends Item> void validateAndPublishItem(T item, PublishResult publishResult, boolean isCatalogItem) {
        PublishResultItem resultItem = PublishResultItem.create(item);
        if (isCatalogItem) {
            // Catalog items are set to ASSIGNED before either action runs.
            item.setState(State.ASSIGNED);
        }

        if (item.getNextPublishAction() == PublishActionType.PUBLISH) {
            try {
                // If validation throws, publishItem is not called; the missing dependencies are
                // reported through the logger on this item's entry.
                validateItem(item, resultItem);
                publishItem(item, resultItem, isCatalogItem);
            } catch (MissingDependenciesException e) {
                publishingBusinessProcessLogger.logMissingDependency(item, resultItem, e);
            }
        } else if (item.getNextPublishAction() == PublishActionType.UNPUBLISH) {
            unpublishItem(item, resultItem, isCatalogItem);
        }
        publishResult.add(resultItem);
    }

    /**
     * Dispatches on the exact runtime class, so a subclass of these types calls no service,
     * although the session is still flushed. Any exception, checked or not, becomes a FATAL
     * 'server error' log on the entry instead of propagating, so the remaining items are still
     * processed.
     */
    private <T extends Item> void publishItem(T item, PublishResultItem resultItem, boolean isCatalogItem) {
        try {
            if (isCatalogItem) {
                portalCatalogBusinessProcess.publish(item, resultItem);
            } else if (item.getClass().equals(Portal.class)) {
                portalBusinessService.publish((Portal) item, resultItem);
            } else if (item.getClass().equals(Page.class)) {
                pageBusinessService.publish((Page) item, resultItem);
            } else if (item.getClass().equals(Container.class)) {
                containerBusinessService.publish((Container) item, resultItem);
            } else if (item.getClass().equals(Widget.class)) {
                widgetBusinessService.publish((Widget) item, resultItem);
            } else if (item.getClass().equals(Link.class)) {
                linkBusinessService.publish((Link) item, resultItem);
            }
            // Flushing here sends this item's changes to the database before the next item starts,
            // so a database error is caught and logged against this item.
            flushAndClearSession();
        } catch (Exception e) {
            resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.FATAL,
                    PublishResultItemLogType.UNKNOWN_SERVER_ERROR, "server error"));
            LOGGER.error(LogEvents.ERROR.PUBLISHING_PUBLISH_UNEXPECTED_EXCEPTION, e.getMessage());
        }
    }

    /**
     * Uses the same exact-class dispatch as publishItem. On success an INFO entry is added; a
     * missing item becomes an ERROR log with the exception message, and any other exception
     * becomes a FATAL 'server error' log. Nothing propagates to the caller.
     */
    private <T extends Item> void unpublishItem(T item, PublishResultItem resultItem, boolean isCatalogItem) {
        try {

            if (isCatalogItem) {
                portalCatalogBusinessProcess.unpublish(item, resultItem);
            } else if (item.getClass().equals(Portal.class)) {
                portalBusinessService.unpublish((Portal) item, resultItem);
            } else if (item.getClass().equals(Page.class)) {
                pageBusinessService.unpublish((Page) item, resultItem);

            } else if (item.getClass().equals(Container.class)) {
                containerBusinessService.unpublish((Container) item, resultItem);
            } else if (item.getClass().equals(Widget.class)) {
                widgetBusinessService.unpublish((Widget) item, resultItem);
            } else if (item.getClass().equals(Link.class)) {
                linkBusinessService.unpublish((Link) item, resultItem);
            }

            flushAndClearSession();
            // The success entry is written only after the flush succeeded, so a failing flush
            // yields the FATAL entry instead.
            resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.INFO,
                    PublishResultItemLogType.SUCCESS, "Publication successful"));
        } catch (ItemNotFoundException e) {
            resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.ERROR,
                    PublishResultItemLogType.UNPUBLISH_ERROR, e.getMessage()));
        } catch (Exception e) {
            resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.FATAL,
                    PublishResultItemLogType.UNKNOWN_SERVER_ERROR, "server error"));
            LOGGER.error(LogEvents.ERROR.PUBLISHING_UNPUBLISH_UNEXPECTED_EXCEPTION, e.getMessage());
        }
    }

    /**
     * Looks up each deleted-item reference on the target and unpublishes it as a regular,
     * non-catalog item. References not found there are skipped with a debug message and produce no
     * result entry.
     */
    private void unpublishDeletedPageItems(ItemRefs pItemRefs, PublishResult pPublishResult) {
        for (ItemRef itemRef : pItemRefs) {
            try {
                Item item = itemBusinessService.getUntransformedItem(itemRef.getContextItemName(),
                        itemRef.getItemName());
                // The loaded item's own action is overwritten, because validateAndPublishItem acts
                // only on items marked PUBLISH or UNPUBLISH.
                item.setNextPublishAction(PublishActionType.UNPUBLISH);
                validateAndPublishItem(item, pPublishResult, false);
            } catch (ItemNotFoundException infe) {
                LOGGER.debug("Item {} that was marked for unpublishing could not be found on the target environment",
                        itemRef.getItemName());
            }
        }
    }

    /**
     * Runs the extension, parent and template checks independently and gathers every
     * MissingDependencyException into one MissingDependenciesException, so all missing
     * dependencies of an item are reported together. Nothing is thrown when every check passes.
     */
    private void validateItem(Item item, PublishResultItem resultItem) throws MissingDependenciesException {
        MissingDependenciesException missingDependenciesException = new MissingDependenciesException();

        try {
            validateExtendedItem(item, resultItem);
        } catch (MissingDependencyException e) {
            missingDependenciesException.addMissingDependency(e);
        }

        try {
            validateParentItem(item, resultItem);
        } catch (MissingDependencyException e) {
            missingDependenciesException.addMissingDependency(e);
        }

        try {
            validateTemplateForItem(item, resultItem);
        } catch (MissingDependencyException e) {
            missingDependenciesException.addMissingDependency(e);
        }

        if (missingDependenciesException.hasMissingDependencies()) {
            throw missingDependenciesException;
        }
    }

    /**
     * Templates and portals need no template. Other items read the 'TemplateName' property, and an
     * absent or blank value is logged at DEBUG and accepted. A named template must exist in the
     * [BBHOST] context; otherwise the exception names the item, Template and that name.
     */
    private void validateTemplateForItem(Item item, PublishResultItem resultItem)
            throws MissingDependencyException, MissingDependenciesException {
        String templateContextName;
        String templateItemName;
        if (!item.getItemType().equals(ItemType.TEMPLATE) && !item.getItemType().equals(ItemType.PORTAL)) {
            BasePropertyValue templateProperty = item.getProperty("TemplateName");
            if (templateProperty == null) {
                resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.DEBUG,
                        PublishResultItemLogType.NO_TEMPLATE_SET, "Item does not refer to a template."));
                return;
            }
            templateItemName = (String) templateProperty.getValue();
            if (!StringUtils.hasText(templateItemName)) {
                resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.DEBUG,
                        PublishResultItemLogType.NO_TEMPLATE_SET, "Item has an empty template name."));
                return;
            }
            templateContextName = "[BBHOST]";
            if (unsecuredItemDao.exists(templateContextName, templateItemName)) {
                resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.DEBUG,
                        PublishResultItemLogType.FOUND_TEMPLATE, "Item uses template named " + templateItemName));
            } else {
                throw new MissingDependencyException(item, Template.class, templateContextName,
                        templateItemName);
            }
        } else {
            resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.DEBUG,
                    PublishResultItemLogType.DEPENDENCY_VALIDATION_TEMPLATE, "Items of type " + item.getType()
                    + " do not have templates. No need to validate template"));
        }
    }

    /**
     * Items without a parent name pass. Otherwise the parent must exist in the chosen context. If
     * it does not, the exception carries the parent's title when the item can supply its parent
     * object, and the plain parent name otherwise.
     */
    private void validateParentItem(Item item, PublishResultItem resultItem)
            throws MissingDependencyException {
        String parentItemName = item.getParentItemName();
        if (!StringUtils.hasText(parentItemName)) {
            resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.DEBUG,
                    PublishResultItemLogType.DEPENDENCY_VALIDATION_PARENT, "Parent item name is not set!"));
            return;
        }
        // The parent lives in the [BBHOST] context for pages and for links whose parent is their own portal.
        String contextItemName;
        if (item.getItemType().equals(ItemType.PAGE)
                || (item.getItemType().equals(ItemType.LINK) && item.getContextItemName().equals(
                        item.getParentItemName()))) {
            contextItemName = "[BBHOST]";
        } else {
            contextItemName = item.getContextItemName();
        }
        // Example: a link in context 'shop' whose parent name is 'shop' is checked in [BBHOST],
        // while a link in 'shop' with parent 'menu' is checked in 'shop'.
        boolean parentItemExists = publishingBusinessService.exists(contextItemName, parentItemName);
        if (parentItemExists) {
            resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.DEBUG,
                    PublishResultItemLogType.DEPENDENCY_VALIDATION_PARENT, "Parent item is found"));
        } else {
            // A null parent object, or a null title, falls back to the parent name.
            final String title = getTitleSafely(item.getParentItem());
            parentItemName = (title == null) ? parentItemName : title;
            throw new MissingDependencyException(item, contextItemName,
                    parentItemName);
        }
    }

    /**
     * Checks the extended item, if present.
     * @param item       the target item
     * @param resultItem publishing bundle result
     * @throws MissingDependencyException when the extended item does not exist
     */
    private void validateExtendedItem(Item item, PublishResultItem resultItem)
            throws MissingDependencyException {
        // Items without an extended item name skip this check entirely.
        if (StringUtils.isEmpty(item.getExtendedItemName())) {
            return;
        }
        // ItemExtension supplies the context and item name of the extended item, which are used
        // both for the existence check and for the exception.
        ItemExtension itemExtension = new ItemExtension(item);
        boolean extendedItemExists =
                publishingBusinessService.exists(itemExtension.getContextName(), itemExtension.getItemName());
        if (extendedItemExists) {
            resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.DEBUG,
                    PublishResultItemLogType.DEPENDENCY_VALIDATION_EXTENSION, "Extended item is found"));
        } else {
            throw new MissingDependencyException(item, itemExtension.getContextName(), itemExtension.getItemName());
        }
    }

    /**
     * Returns the item's title, or null when the item itself is null.
     */
    private String getTitleSafely(final Item item) {
        if (item != null) {
            return item.getTitle();
        }
        return null;
    }

    /**
     * Replaces the field-injected deleted page item service.
     */
    public void setDeletedPageItemBusinessService(DeletedPageItemBusinessService pDeletedPageItemBusinessService) {
        this.deletedPageItemBusinessService = pDeletedPageItemBusinessService;
    }

    /**
     * flush writes the pending changes of the current Hibernate session, and clear then detaches
     * every loaded entity. Each item therefore starts with an empty session, and objects loaded
     * earlier are no longer tracked.
     */
    private void flushAndClearSession() {
        sessionFactory.getCurrentSession().flush();
        sessionFactory.getCurrentSession().clear();
    }

    /**
     * Replaces the field-injected session factory used by flushAndClearSession.
     */
    public void setSessionFactory(SessionFactory pSessionFactory) {
        this.sessionFactory = pSessionFactory;
    }

    /**
     * Replaces the field-injected link DAO.
     */
    public void setLinkDao(LinkDao pLinkDao) {
        this.linkDao = pLinkDao;
    }

    /**
     * Replaces the field-injected untyped item service.
     */
    public void setItemBusinessService(ItemBusinessService<Item> pItemBusinessService) {
        this.itemBusinessService = pItemBusinessService;
    }
}

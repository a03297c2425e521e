/*
 * Invalidates the portal's global-model and URL-level caches when items, rights or publishing sets
 * change, and forwards each handled event to other nodes through the remote event gateway.
 * handleEvent is the local entry point: it invalidates locally and then dispatches remotely, while
 * handleRemoteEvent only invalidates locally, so an event that arrives from another node is not
 * sent on again. handleEventLocally picks one handler per event type. Most handlers meet in
 * handleUpdate, invalidateCacheForItem and invalidateCacheForTheParentHierarchyOf, which use the
 * item DAO to load stored versions, parents and extensions. All of them end in
 * invalidateCacheForPersistedItem, which clears both caches for one item and then its extensions.
 */
package com.galdalor.portal.foundation.business.caching.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.GlobalModelCacheManager;
import com.galdalor.portal.foundation.business.caching.UrlLevelCacheKey;
import com.galdalor.portal.foundation.business.caching.UrlLevelCacheManager;
import com.galdalor.portal.foundation.business.events.impl.caching.NonAuditableItemUpdateEvent;
import com.galdalor.portal.foundation.business.events.impl.items.CreateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.DeleteItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemListEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemRightsEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UrlLevelCacheRemovalEvent;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingApproveEvent;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingCreateSetEvent;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingEvent;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingFailEvent;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingRejectEvent;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingUnlockEvent;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.PortalFoundation;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.AbstractSynchronousEventHandler;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;
import com.galdalor.portal.foundation.integration.remoting.RemoteEventGateway;
import com.galdalor.portal.foundation.integration.remoting.RemoteEventHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Event Handler for incoming {@link com.galdalor.portal.foundation.extensionapi.event.domain.Event}s. This handler is
 * responsible for invalidating the cache for a given event.
 */
@Component
public class CachingEventHandler
        extends AbstractSynchronousEventHandler implements RemoteEventHandler {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CachingEventHandler.class);

    /**
     * Context name under which portals themselves are stored. A portal is looked up with this
     * context and its own name, and parent-hierarchy walks switch to it once they reach a portal's
     * top level.
     */
    private static final String BBHOST = "[BBHOST]";

    private final GlobalModelCacheManager globalModelCacheManager;
    private final UrlLevelCacheManager urlLevelCacheManager;
    private final UnsecuredItemDao unsecuredItemDao;
    private final SecurityHelper securityHelper;
    private final transient RemoteEventGateway remoteEventGateway;

    /**
     * Instantiate a new Caching event handler.
     *
     * @param pGlobalModelCacheManager the global model cache manager
     * @param pUnsecuredItemDao the item dao
     * @param pSecurityHelper the security helper
     * @param pUrlLevelCacheManager the URL-level cache manager
     * @param pRemoteEventGateway the remote event gateway
     */
    @Autowired
    public CachingEventHandler(
            @Qualifier("globalModelCacheManager") final GlobalModelCacheManager pGlobalModelCacheManager,
            @Qualifier("unsecuredItemDao") final UnsecuredItemDao pUnsecuredItemDao,
            @Qualifier("securityHelper") final SecurityHelper pSecurityHelper,
            final UrlLevelCacheManager pUrlLevelCacheManager,
            @Qualifier("remoteEventGateway") final RemoteEventGateway pRemoteEventGateway) {
        // The base handler receives the thirteen event types listed here, and handleEventLocally
        // has a branch for each of them.
        super(new Class[] {
                CreateItemEvent.class,
                UpdateItemEvent.class,
                UpdateItemListEvent.class,
                UpdateItemRightsEvent.class,
                DeleteItemEvent.class,
                PublishingEvent.class,
                PublishingApproveEvent.class,
                PublishingRejectEvent.class,
                PublishingFailEvent.class,
                PublishingCreateSetEvent.class,
                PublishingUnlockEvent.class,
                NonAuditableItemUpdateEvent.class,
                UrlLevelCacheRemovalEvent.class});

        globalModelCacheManager = pGlobalModelCacheManager;
        unsecuredItemDao = pUnsecuredItemDao;
        securityHelper = pSecurityHelper;
        urlLevelCacheManager = pUrlLevelCacheManager;
        remoteEventGateway = pRemoteEventGateway;
    }

    @Override
    public void handleEvent(final Event pEvent) throws EventHandlerException {
        // URL-level cache removals are always processed; every other event is processed only when
        // the security helper reports that the global model is in use, and is otherwise ignored.
        if (isSystemEvent(pEvent) || securityHelper.isUsingGlobalModel()) {
            handleEventLocally(pEvent);
            // Dispatch runs after local invalidation, so if dispatch fails the local caches are
            // already cleared when the EventHandlerException is thrown.
            dispatchRemoteEvent(pEvent);
        }
    }

    /**
     * Runs in a transaction that is required and rolls back on any exception, because local
     * handling reads items through the DAO.
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void handleRemoteEvent(final Event pEvent) throws EventHandlerException {
        handleEventLocally(pEvent);
    }

    private boolean isSystemEvent(final Event event) {
        return event instanceof UrlLevelCacheRemovalEvent;
    }

    private void handleEventLocally(final Event pEvent)
            throws EventHandlerException {

        // The publishing subtypes are tested before PublishingEvent, since each of them is passed
        // on as a PublishingEvent. A plain PublishingEvent must stay after them or it would
        // capture them. All publishing branches end in handlePublishEvent.
        if (pEvent instanceof CreateItemEvent) {
            handleCreateItemEvent((CreateItemEvent) pEvent);
        } else if (pEvent instanceof UpdateItemEvent) {
            handleUpdateItemEvent((UpdateItemEvent) pEvent);
        } else if (pEvent instanceof UpdateItemListEvent) {
            handleUpdateItemListEvent((UpdateItemListEvent) pEvent);
        } else if (pEvent instanceof DeleteItemEvent) {
            handleDeleteItemEvent((DeleteItemEvent) pEvent);
        } else if (pEvent instanceof UpdateItemRightsEvent) {
            handleUpdateItemRightEvent((UpdateItemRightsEvent) pEvent);
        } else if (pEvent instanceof PublishingFailEvent) {
            handlePublishFailEvent((PublishingFailEvent) pEvent);
        } else if (pEvent instanceof PublishingApproveEvent) {
            handlePublishApproveEvent((PublishingApproveEvent) pEvent);
        } else if (pEvent instanceof PublishingRejectEvent) {
            handlePublishRejectEvent((PublishingRejectEvent) pEvent);
        } else if (pEvent instanceof PublishingCreateSetEvent) {
            handlePublishCreateSetEvent((PublishingCreateSetEvent) pEvent);
        } else if (pEvent instanceof PublishingUnlockEvent) {
            handlePublishingUnlockEvent((PublishingUnlockEvent) pEvent);
        } else if (pEvent instanceof PublishingEvent) {
            handlePublishEvent((PublishingEvent) pEvent);
        } else if (pEvent instanceof UrlLevelCacheRemovalEvent) {
            final UrlLevelCacheKey cacheKey = ((UrlLevelCacheRemovalEvent) pEvent).getCacheKey();
            urlLevelCacheManager.handleCacheEntryRemoved(cacheKey);
        } else if (pEvent instanceof NonAuditableItemUpdateEvent) {
            handleInvalidateCacheEvent((NonAuditableItemUpdateEvent) pEvent);
        } else {
            // Only reachable for an event type that is registered but has no branch here. It is
            // logged at debug level and otherwise ignored.
            LOGGER.debug("Unexpected event of type {}", pEvent.getClass().getSimpleName());
        }
    }

    private void dispatchRemoteEvent(final Event pEvent) throws EventHandlerException {
        try {
            remoteEventGateway.dispatchEvent(pEvent);
        } catch (final FoundationRuntimeException e) {
            LOGGER.error(LogEvents.ERROR.REMOTE_DISPATCH_FAILED, e.getMessage());
            throw new EventHandlerException("Error dispatching remote event", e);
        }
    }

    /**
     * The event carries one item, so it serves as both the existing and the delta version, and its
     * own context item name is used as the context.
     */
    private void handleInvalidateCacheEvent(final NonAuditableItemUpdateEvent nonAuditableItemUpdateEvent) {
        final Item item = nonAuditableItemUpdateEvent.getItem();
        handleUpdate(item.getContextItemName(), item, item);
    }

    /**
     * Portals and portal foundations invalidate only their own entries. Any other new item has no
     * cache entries yet, so its ancestors are invalidated instead, because their cached models
     * contain their children.
     */
    private void handleCreateItemEvent(final CreateItemEvent createEvent) {

        String contextName = createEvent.getContextName();
        Item item = createEvent.getItemToBeCreated();

        if (item instanceof PortalFoundation || item instanceof Portal) {
            invalidateCacheForItem(contextName, item);
        } else {
            //Evict all cache's upto portal layer
            if (contextName.equals(item.getParentItemName())) {
                // The item sits directly under its portal. For example, with context "shop" and
                // parent "shop", the walk restarts with context BBHOST, so the parent "shop" is
                // looked up as a portal.
                contextName = BBHOST;
            }
            invalidateCacheForTheParentHierarchyOf(contextName, item);

            if (item instanceof Link) {
                // Creating a link clears the whole GModel cache of the URL-level manager instead
                // of single entries.
                this.urlLevelCacheManager.clearGModelCache();
            }
        }
    }

    private void handleUpdateItemEvent(final UpdateItemEvent updateEvent) {
        final String contextName = updateEvent.getContextName();
        final Item existingItem = updateEvent.getExistingItem();
        final Item deltaItem = updateEvent.getNewItem();

        handleUpdate(contextName, existingItem, deltaItem);
    }

    /**
     * Existing and delta items are paired by position. The delta list must be at least as long as
     * the existing list, or next() throws NoSuchElementException; extra delta items are ignored.
     */
    private void handleUpdateItemListEvent(final UpdateItemListEvent updateEvent) {
        final String contextName = updateEvent.getContextName();
        final List<Item> existingItems = updateEvent.getExistingItems();
        final List<Item> deltaItems = updateEvent.getDeltaItems();

        final Iterator<Item> existingItemIterator = existingItems.iterator();
        final Iterator<Item> deltaItemIterator = deltaItems.iterator();
        while (existingItemIterator.hasNext()) {
            final Item existingItem = existingItemIterator.next();
            final Item deltaItem = deltaItemIterator.next();
            handleUpdate(contextName, existingItem, deltaItem);
        }
    }

    private void handleDeleteItemEvent(final DeleteItemEvent deleteEvent) {
        final String contextName = deleteEvent.getContextName();
        final Item item = deleteEvent.getExistingItem();
        // The item is invalidated before its ancestors. When it has no uuid,
        // invalidateCacheForItem first tries to reload it from the database.
        invalidateCacheForItem(contextName, item);

        if (item instanceof Portal) {
            // A null new portal makes invalidateCacheForPortal drop all entries stored under the
            // deleted portal's name.
            invalidateCacheForPortal((Portal) item, null);
        } else {
            if (contextName.equals(item.getParentItemName())) {
                // Same top-level rule as on create: an item directly under its portal walks its
                // parents with the BBHOST context.
                invalidateCacheForTheParentHierarchyOf(BBHOST, item);
            } else {
                invalidateCacheForTheParentHierarchyOf(contextName, item);
            }
        }

        if (item instanceof Link) {
            this.urlLevelCacheManager.clearGModelCache();
        }
    }

    private void handleUpdateItemRightEvent(final UpdateItemRightsEvent updateItemRightsEvent) {
        // Passing null as the delta means that, for a portal, invalidateCacheForPortal treats the
        // rights change as a full portal invalidation.
        handleUpdate(updateItemRightsEvent.getContextName(), updateItemRightsEvent.getExistingItem(), null);
    }

    private void handlePublishFailEvent(final PublishingFailEvent pEvent) {
        handlePublishEvent(pEvent);
    }

    private void handlePublishApproveEvent(final PublishingApproveEvent pEvent) {
        handlePublishEvent(pEvent);
    }

    private void handlePublishRejectEvent(final PublishingRejectEvent pEvent) {
        handlePublishEvent(pEvent);
    }

    private void handlePublishCreateSetEvent(final PublishingCreateSetEvent pEvent) {
        handlePublishEvent(pEvent);
    }

    private void handlePublishingUnlockEvent(final PublishingUnlockEvent pEvent) {
        handlePublishEvent(pEvent);
    }

    private void handlePublishEvent(final PublishingEvent pEvent) {
        // Both caches are cleared by item reference and by uuid, and the GModel cache is cleared
        // before the portal lookup below. As a result a failed lookup still leaves these
        // invalidations done.
        this.globalModelCacheManager.invalidateCachesByItemRefs(pEvent.getItemRefs());
        globalModelCacheManager.invalidateCachesByUuids(pEvent.getUuidList());
        this.urlLevelCacheManager.invalidateUrlLevelCacheEntityForItemRefs(pEvent.getItemRefs());
        this.urlLevelCacheManager.invalidateUrlLevelCacheEntities(pEvent.getUuidList());
        this.urlLevelCacheManager.clearGModelCache();

        // Only the first uuid is used to find the affected portal. The event's items are assumed
        // to share that item's context, whose name is looked up as a portal under BBHOST.
        if (pEvent.getUuidList() != null && !pEvent.getUuidList().isEmpty()) {
            final String uuid = pEvent.getUuidList().get(0);
            Item item = null;
            try {
                item = unsecuredItemDao.getByUUID(uuid);
                final Portal portal =
                        (Portal) unsecuredItemDao.getByContextItemNameItemName(BBHOST, item.getContextItemName());
                invalidateCacheForPersistedItem(portal);
            } catch (final ItemNotFoundException e) {
                // item stays null when the uuid lookup fails, which tells which of the two lookups
                // threw.
                if (item == null) {
                    LOGGER.info("Item with uuid {} not found.", uuid);
                } else {
                    LOGGER.info("Portal {} not found.", item.getContextItemName());
                }
            }
        }
    }

    /**
     * Common path for updates. A portal foundation invalidates itself. A portal goes through
     * invalidateCacheForPortal, so a non-null delta must then be a Portal. Any other item is
     * compared with its stored version to find which parents and extensions are affected.
     */
    private void handleUpdate(final String contextName, final Item existingItem, final Item deltaItem) {
        if (existingItem instanceof PortalFoundation) {
            invalidateCacheForItem(contextName, existingItem);
        } else if (existingItem instanceof Portal) {
            invalidateCacheForPortal((Portal) existingItem, (Portal) deltaItem);
        } else {
            final Item persistedItem;
            try {
                persistedItem = getPersistedItem(existingItem);
            } catch (final ItemNotFoundException e) {
                LOGGER.info("Persisted item not found for updated item. No caches will be invalidated. {}",
                        existingItem);
                // Without a stored version nothing is invalidated, not even the event's own item.
                return;
            }

            // The event's version is invalidated, while the hierarchy walk uses the stored version
            // and its parent name.
            invalidateCacheForPersistedItem(existingItem);
            invalidateCacheForTheParentHierarchyOf(contextName, persistedItem);

            if (parentItemChanged(existingItem, persistedItem)) {
                // When the two versions name different parents, both parent chains are
                // invalidated. This way both the former and the new ancestors lose their cached
                // models.
                invalidateCacheForTheParentHierarchyOf(contextName, existingItem);
            }

            if (existingItem instanceof Link) {
                this.urlLevelCacheManager.clearGModelCache();
            }

            // Extensions of the stored item are invalidated only when its extended item name
            // differs from the event's version.
            if (extendedItemNameChanged(existingItem, persistedItem)) {
                invalidateCacheForExtensions(persistedItem);
            }
        }
    }

    /**
     * True only when the stored item has a non-blank extended name that differs from the event's.
     * A stored "base" against null gives true, while a stored null gives false whatever the event
     * holds.
     */
    private boolean extendedItemNameChanged(final Item existingItem, final Item persistedItem) {
        return StringUtils.hasText(persistedItem.getExtendedItemName())
                && !persistedItem.getExtendedItemName().equals(existingItem.getExtendedItemName());
    }

    /**
     * True only when the event's item names a non-blank parent that differs from the stored one. A
     * blank parent in the event never counts as a change.
     */
    private boolean parentItemChanged(final Item existingItem, final Item persistedItem) {
        return StringUtils.hasText(existingItem.getParentItemName())
                && !existingItem.getParentItemName().equals(persistedItem.getParentItemName());
    }

    /**
     * The uuid takes precedence; otherwise both context item name and name must be non-blank. A
     * missing key throws ItemNotFoundException, so callers treat it the same as an item that is
     * not stored.
     */
    private Item getPersistedItem(final Item item) throws ItemNotFoundException {
        final Item persistedItem;
        if (StringUtils.hasText(item.getUuid())) {
            persistedItem = unsecuredItemDao.getByUUID(item.getUuid());
        } else if (StringUtils.hasText(item.getContextItemName()) && StringUtils.hasText(item.getName())) {
            persistedItem = unsecuredItemDao.getByContextItemNameItemName(item.getContextItemName(), item.getName());
        } else {
            throw new ItemNotFoundException("Item does not have uuid or [contextItemName, itemName] information");
        }
        return persistedItem;
    }

    /**
     * Walks up recursively, invalidating each ancestor, and stops at an item with no parent name
     * or at a parent that cannot be found. When the parent equals the context, the same item is
     * walked again under BBHOST so that its portal is found.
     */
    private void invalidateCacheForTheParentHierarchyOf(final String contextItemName, final Item item) {
        String parentItemName = item.getParentItemName();
        if (parentItemName == null) {
            return;
        }
        if (!isAtPortalToplevel(parentItemName, contextItemName)) {
            try {
                final Item parentItem = getParentItemFor(contextItemName, parentItemName, item);
                invalidateCacheForPersistedItem(parentItem);
                invalidateCacheForTheParentHierarchyOf(contextItemName, parentItem);
            } catch (final ItemNotFoundException e) {
                // A missing parent ends the walk at that level; ancestors further up are not
                // invalidated.
                LOGGER.info("Cache invalidation failed since parent item for {} was not found!", item);
            }
        } else {
            invalidateCacheForTheParentHierarchyOf(BBHOST, item);
        }
    }

    private Item getParentItemFor(final String contextItemName, final String parentItemName, final Item item)
            throws ItemNotFoundException {
        // An attached parent object is used as is, and the DAO is queried by context and parent
        // name only when it is absent.
        Item parentItem = item.getParentItem();
        if (parentItem == null) {
            parentItem = unsecuredItemDao.getByContextItemNameItemName(contextItemName, parentItemName);
        }
        return parentItem;
    }

    private boolean isAtPortalToplevel(final String parentName, final String contextName) {
        return parentName.equals(contextName);
    }

    /**
     * Items without a uuid are reloaded first, because the cache managers are given the item and
     * the event copy may lack its identity. Links also invalidate their parent chain.
     */
    private void invalidateCacheForItem(final String contextName, Item item) {
        if (item.getUuid() == null) {
            try {
                item = getItemFromDatabase(contextName, item);
            } catch (ItemNotFoundException e) {
                LOGGER.debug("Item: {}, context: {} not found in database. Cache invalidation is not performed.",
                        item, contextName);
                return;
            }
        }

        invalidateCacheForPersistedItem(item);

        if (item instanceof Link) {
            invalidateCacheForTheParentHierarchyOf(contextName, item);
        }
    }

    /**
     * Lookup order is database id, then a portal's name under BBHOST, then the name under the
     * given context. A page does not need a non-null context here. When no branch applies, the
     * item comes back unchanged.
     */
    private Item getItemFromDatabase(final String contextName, Item item) throws ItemNotFoundException {
        if (item.getId() != null) {
            item = unsecuredItemDao.getById(item.getId());
        } else if (item instanceof Portal && item.getName() != null) {
            item = unsecuredItemDao.getByContextItemNameItemName(BBHOST, item.getName());
        } else if (item instanceof Page && item.getName() != null) {
            item = unsecuredItemDao.getByContextItemNameItemName(contextName, item.getName());
        } else if (contextName != null && item.getName() != null) {
            item = unsecuredItemDao.getByContextItemNameItemName(contextName, item.getName());
        }
        return item;
    }

    private void invalidateCacheForPortal(final Portal existingPortal, final Portal newPortal) {
        // The portal's own entries are cleared first, using its own context item name as the
        // context.
        invalidateCacheForItem(existingPortal.getContextItemName(), existingPortal);

        final String existingPortalName = existingPortal.getName();
        // Portal-wide invalidation by name happens when there is no new version or the portal is
        // renamed. For "shop" renamed to "store", the entries under "shop" are dropped; a blank or
        // unchanged new name skips it.
        if (newPortal == null || (StringUtils.hasText(newPortal.getName())
                && !newPortal.getName().equals(existingPortalName))) {
            globalModelCacheManager.invalidateCachesForPortal(existingPortalName);
            urlLevelCacheManager.invalidateUrlLevelCacheEntitiesForPortal(existingPortalName);
        }

        invalidateCacheForExtensions(existingPortal);
    }

    private void invalidateCacheForExtensions(final Item persistedItem) {
        final State state = persistedItem.getState();

        LOGGER.debug("Invalidating cache for extensions of {}.", persistedItem);

        // Only deployed and assigned items affect extensions; in any other state nothing happens
        // here.
        if (state == State.DEPLOYED) {
            //dont invalidate extensions for deployed portal/portal foundation
            if (persistedItem instanceof PortalFoundation || persistedItem instanceof Portal) {
                // Deployed portals and portal foundations leave their extensions' caches alone.
                return;
            }

            invalidateCacheForUsagesAndExtensions(persistedItem);
        } else if (state == State.ASSIGNED) {
            invalidateCacheForUsagesAndExtensions(persistedItem);

            // Assigned items additionally have their extension entries cleared by the managers
            // themselves.
            globalModelCacheManager.invalidateCacheForExtensions(persistedItem);
            urlLevelCacheManager.invalidateCacheForExtensions(persistedItem);
        }
    }

    private void invalidateCacheForUsagesAndExtensions(final Item persistedItem) {
        // The sets remove duplicates, so an extension reached twice, or a page holding several
        // extensions, is invalidated once per loop.
        final Set<Item> extensions = new HashSet<>();
        final Set<Long> parentPageIds = new HashSet<>();
        findPersistedItemExtensions(persistedItem, extensions);

        for (final Item item : extensions) {
            globalModelCacheManager.invalidateCachesByItem(item);

            final Long parentPageId = item.getPageId();
            if (parentPageId != null) {
                parentPageIds.add(parentPageId);
            }
        }

        // Pages that contain an extension are loaded in one batch by id and invalidated as well,
        // because their cached models embed the extension.
        final List<Item> itemsByIds = unsecuredItemDao.getItemsByIds(parentPageIds);
        for (final Item item : itemsByIds) {
            globalModelCacheManager.invalidateCachesByItem(item);
        }
    }

    /**
     * Collects extensions depth-first: the extensions of each extension are gathered before the
     * direct list is added to the shared set.
     */
    private void findPersistedItemExtensions(final Item persistedItem, final Set<Item> allExtensions) {
        final List<Item> extensions = unsecuredItemDao.getCacheableExtensions(persistedItem);
        for (final Item extension : extensions) {
            findPersistedItemExtensions(extension, allExtensions);
        }
        allExtensions.addAll(extensions);
    }

    private void invalidateCacheForPersistedItem(final Item item) {
        LOGGER.debug("Invalidating cache for uuid: , item: {}.", item.getUuid(), item);
        // The global-model entries are cleared before the URL-level entries. The extension cascade
        // runs last, so it also applies to every ancestor invalidated during a hierarchy walk.
        globalModelCacheManager.invalidateCachesByItem(item);

        this.urlLevelCacheManager.invalidateUrlLevelCacheEntityForItem(item);

        invalidateCacheForExtensions(item);
    }

}

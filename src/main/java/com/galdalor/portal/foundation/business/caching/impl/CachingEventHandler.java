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

import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * The event handler for caching.
 * <p/>
 * The events are fired for each item that is created, updated or deleted. In a cluster the cache needs to be cleared
 * on the other nodes as well, so each locally handled event is also dispatched over the remote event gateway.
 */
@Component
public class CachingEventHandler extends AbstractSynchronousEventHandler implements RemoteEventHandler {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CachingEventHandler.class);

    private final GlobalModelCacheManager globalModelCacheManager;
    private final UrlLevelCacheManager    urlLevelCacheManager;
    private final UnsecuredItemDao        unsecuredItemDao;
    private final SecurityHelper          securityHelper;
    private final transient RemoteEventGateway remoteEventGateway;

    @Autowired
    public CachingEventHandler(@Qualifier("globalModelCacheManager") GlobalModelCacheManager pGlobalModelCacheManager,
                               @Qualifier("unsecuredItemDao") UnsecuredItemDao pUnsecuredItemDao,
                               @Qualifier("securityHelper") SecurityHelper pSecurityHelper,
                               UrlLevelCacheManager pUrlLevelCacheManager,
                               @Qualifier("remoteEventGateway") RemoteEventGateway pRemoteEventGateway) {
        // Registers every event type routed in handleEventLocally; a type missing here never
        // reaches this handler, and one added here but not routed below only produces a debug log.
        super(CreateItemEvent.class, UpdateItemEvent.class, UpdateItemListEvent.class, UpdateItemRightsEvent.class,
                DeleteItemEvent.class, PublishingEvent.class, PublishingApproveEvent.class, PublishingRejectEvent.class,
                PublishingFailEvent.class, PublishingCreateSetEvent.class, PublishingUnlockEvent.class,
                NonAuditableItemUpdateEvent.class, UrlLevelCacheRemovalEvent.class);

        globalModelCacheManager = pGlobalModelCacheManager;
        unsecuredItemDao = pUnsecuredItemDao;
        securityHelper = pSecurityHelper;
        urlLevelCacheManager = pUrlLevelCacheManager;
        remoteEventGateway = pRemoteEventGateway;
    }

    @Override
    public void handleEvent(Event pEvent) throws EventHandlerException {
        // System events (UrlLevelCacheRemovalEvent) must be always propagated regardless of current runAs mode
        if (isSystemEvent(pEvent) || securityHelper.isUsingGlobalModel()) {
            // Local invalidation runs before remote dispatch, so a dispatch failure still leaves
            // this node's caches cleared while the caller gets an EventHandlerException.
            handleEventLocally(pEvent);
            dispatchRemoteEvent(pEvent);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void handleRemoteEvent(Event pEvent) throws EventHandlerException {
        // Do not double-propagate events!
        handleEventLocally(pEvent);
    }

    private boolean isSystemEvent(Event event) {
        return event instanceof UrlLevelCacheRemovalEvent;
    }

    /**
     * Handles events and invalidates the cache.
     *
     * @param pEvent the event
     * @throws EventHandlerException if the event cannot be handled
     */
    private void handleEventLocally(Event pEvent) throws EventHandlerException {
        // Order matters for subclasses: the specific publishing events are tested before
        // PublishingEvent, so they are not caught by the generic branch. Since all of them end in
        // handlePublishEvent, the result is the same either way.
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
            UrlLevelCacheKey cacheKey = (((UrlLevelCacheRemovalEvent) pEvent).getCacheKey());
            urlLevelCacheManager.handleCacheEntryRemoved(cacheKey);
        } else if (pEvent instanceof NonAuditableItemUpdateEvent) {
            handleInvalidateCacheEvent((NonAuditableItemUpdateEvent) pEvent);
        } else {
            LOGGER.debug("Unexpected event of type {}", pEvent.getClass().getSimpleName());
        }
    }

    private void dispatchRemoteEvent(Event pEvent) throws EventHandlerException {
        try {
            remoteEventGateway.dispatchEvent(pEvent);
        } catch (FoundationRuntimeException e) {
            LOGGER.error(LogEvents.ERROR.REMOTE_DISPATCH_FAILED, e.getMessage());
            throw new EventHandlerException("Error dispatching remote event", e);
        }
    }

    /**
     * Handles the NonAuditableItemUpdateEvent, this results in the cached item to be removed.
     *
     * @param nonAuditableItemUpdateEvent the event
     */
    private void handleInvalidateCacheEvent(NonAuditableItemUpdateEvent nonAuditableItemUpdateEvent) {
        Item item = nonAuditableItemUpdateEvent.getItem();

        handleUpdate(item.getContextItemName(), item, item);
    }

    /**
     * Handles the creation of new items.
     * Depending on the type of item we evaluate which caches need to be invalidated.
     *
     * @param createEvent the event
     */
    private void handleCreateItemEvent(CreateItemEvent createEvent) {
        String contextName = createEvent.getContextName();
        Item item = createEvent.getItemToBeCreated();

        if (item instanceof PortalFoundation || item instanceof Portal) {
            invalidateCacheForItem(contextName, item);
        } else {
            // An item whose parent is the context itself, such as a page directly under a portal,
            // has its hierarchy walked with "[BBHOST]" as the stop name, so the portal itself is
            // also invalidated.
            if (contextName.equals(item.getParentItemName())) {
                contextName = "[BBHOST]";
            }
            invalidateCacheForTheParentHierarchyOf(contextName, item);

            //
            // Handle URL-level cache
            // Clearing of all URL-level cache is excessive operation, but it happens only when new link is created.
            //
            if (item instanceof Link) {
                urlLevelCacheManager.clearGModelCache();
            }
        }
    }

    /**
     * When an item is changed. Including the PortalFoundation and the Portal
     *
     * @param updateEvent the event
     */
    private void handleUpdateItemEvent(UpdateItemEvent updateEvent) {
        String contextName = updateEvent.getContextName();
        Item existingItem = updateEvent.getExistingItem();
        Item deltaItem = updateEvent.getNewItem();

        handleUpdate(contextName, existingItem, deltaItem);
    }

    /**
     * When a list of items are changed, for example a list of pages.
     *
     * @param updateEvent the event
     */
    private void handleUpdateItemListEvent(UpdateItemListEvent updateEvent) {
        String contextName = updateEvent.getContextName();
        List<Item> existingItems = updateEvent.getExistingItems();
        List<Item> deltaItems = updateEvent.getDeltaItems();

        // Both lists are walked in step and must be the same length. A shorter delta list throws
        // NoSuchElementException, and extra delta entries are ignored.
        Iterator<Item> existingItemIterator = existingItems.iterator();
        Iterator<Item> deltaItemIterator = deltaItems.iterator();
        while (existingItemIterator.hasNext()) {
            Item existingItem = existingItemIterator.next();
            Item deltaItem = deltaItemIterator.next();

            handleUpdate(contextName, existingItem, deltaItem);
        }
    }

    /**
     * Depending on the type of item the correct caches are invalidated.
     *
     * @param contextName  the context item name
     * @param existingItem the item that is updated
     * @param deltaItem    the updated version of the item
     */
    private void handleUpdate(String contextName, Item existingItem, Item deltaItem) {
        //
        // Handle Global Model cache
        //
        if (existingItem instanceof PortalFoundation) {
            invalidateCacheForItem(contextName, existingItem);
        } else if (existingItem instanceof Portal) {
            // The cast assumes the delta is also a Portal. It is null for rights updates, which
            // invalidateCacheForPortal treats like a delete.
            invalidateCacheForPortal((Portal) existingItem, (Portal) deltaItem);
        } else {
            Item persistedItem;
            try {
                // The persisted copy, not the event's copy, gives the current parent, so the
                // hierarchy it sits under now is the one invalidated.
                persistedItem = getPersistedItem(existingItem);
            } catch (ItemNotFoundException e) {
                LOGGER.info("Persisted item not found for updated item. No caches will be invalidated. {}", existingItem);
                return;
            }

            invalidateCacheForPersistedItem(persistedItem);

            if (contextName.equals(persistedItem.getParentItemName())) {
                invalidateCacheForTheParentHierarchyOf("[BBHOST]", persistedItem);
            } else {
                invalidateCacheForTheParentHierarchyOf(contextName, persistedItem);
            }

            // If the event's item names a different parent than the stored one, the item was
            // moved, so the hierarchy on the event side is invalidated too. Both old and new
            // ancestors end up cleared.
            if (StringUtils.hasText(existingItem.getParentItemName()) && !existingItem.getParentItemName().equals(persistedItem.getParentItemName())) {
                invalidateCacheForTheParentHierarchyOf(contextName, existingItem);
            }

            //
            // Handle URL-level cache
            // Clear all values cached in Global Gml cache to prevent parsing of obsolete links from it.
            //
            if (existingItem instanceof Link) {
                urlLevelCacheManager.clearGModelCache();
            }

            invalidateCacheForExtensions(persistedItem);
        }
    }

    /**
     * Lookup by UUID wins. Without one, both context item name and item name are needed, otherwise
     * ItemNotFoundException is thrown, which handleUpdate treats as nothing to invalidate.
     */
    private Item getPersistedItem(Item item) throws ItemNotFoundException {
        Item persistedItem;
        if (StringUtils.hasText(item.getUuid())) {
            persistedItem = unsecuredItemDao.getByUUID(item.getUuid());
        } else {
            if (StringUtils.hasText(item.getContextItemName()) && StringUtils.hasText(item.getName())) {
                persistedItem = unsecuredItemDao.getByContextItemNameItemName(item.getContextItemName(), item.getName());
            } else {
                throw new ItemNotFoundException("Item does not have uuid or [contextItemName, itemName] information");
            }
        }
        return persistedItem;
    }

    /**
     * @param contextItemName the context portal
     * @param item            the item of which we need to invalidate all parent caches
     */
    private void invalidateCacheForTheParentHierarchyOf(String contextItemName, Item item) {
        String parentItemName = item.getParentItemName();

        if (parentItemName != null && !parentItemName.equals(contextItemName)) {
            try {
                Item parentItem;

                // An attached parent object is used as-is; otherwise the parent is looked up by
                // name within the given context.
                if (item.getParentItem() == null) {
                    parentItem = unsecuredItemDao.getByContextItemNameItemName(contextItemName, parentItemName);
                } else {
                    // needed for new items since they are not persisted at this moment
                    parentItem = item.getParentItem();
                }

                invalidateCacheForPersistedItem(parentItem);
                invalidateCacheForTheParentHierarchyOf(contextItemName, parentItem);
            } catch (ItemNotFoundException e) {
                LOGGER.info("Cache invalidation failed since parent item for {} was not found!", item);
            }
        }
    }

    /**
     * @param contextName the context item name
     * @param item        the item for which to invalidate the cache
     */
    private void invalidateCacheForItem(String contextName, Item item) {
        // Only a null UUID triggers a lookup; Links also get their parent chain invalidated.
        if (item.getUuid() == null) {

            // Without a UUID the cache entries cannot be found, so look the item up in the database first.
            try {
                item = getItemFromDatabase(contextName, item);
            } catch (ItemNotFoundException e) {
                LOGGER.debug("Item: {}, context: {} not found in database. Cache invalidation is not performed.", item, contextName);
                return;
            }
        }

        invalidateCacheForPersistedItem(item);

        if (item instanceof Link) {
            invalidateCacheForTheParentHierarchyOf(contextName, item);
        }
    }

    /**
     * If no branch matches, for example there is no id and no name, the same item comes back
     * unchanged and is invalidated with its null UUID.
     */
    private Item getItemFromDatabase(String contextName, Item item) throws ItemNotFoundException {
        if (item.getId() != null) {
            item = unsecuredItemDao.getById(item.getId());
        } else if (item instanceof Portal && item.getName() != null) {
            // Portals are looked up under "[BBHOST]" instead of the given context.
            item = unsecuredItemDao.getByContextItemNameItemName("[BBHOST]", item.getName());
        } else if (item instanceof Page && item.getName() != null) {
            item = unsecuredItemDao.getByContextItemNameItemName(contextName, item.getName());
        } else if (contextName != null && item.getName() != null) {
            item = unsecuredItemDao.getByContextItemNameItemName(contextName, item.getName());
        }
        return item;
    }

    /**
     * Invalidates the caches of a portal; the portal-wide entries are dropped when it is deleted or renamed.
     *
     * @param existingPortal the current portal
     * @param newPortal      the updated portal, or null on delete
     */
    private void invalidateCacheForPortal(Portal existingPortal, Portal newPortal) {
        invalidateCacheForItem(existingPortal.getContextItemName(), existingPortal);

        String existingPortalName = existingPortal.getName();
        // A null new portal means a delete or rights update. A non-blank new name that differs
        // from the old one means a rename. Both drop every portal-wide entry under the old name; a
        // blank new name is not counted as a rename.
        if ((newPortal == null) || (StringUtils.hasText(newPortal.getName()) && !newPortal.getName().equals(existingPortalName))) {
            globalModelCacheManager.invalidateCachesForPortal(existingPortalName);
            urlLevelCacheManager.invalidateUrlLevelCacheEntitiesForPortal(existingPortalName);

        }
        invalidateCacheForExtensions(existingPortal);
    }

    /**
     * Handles publishing fails.
     *
     * @param pEvent the event
     */
    private void handlePublishFailEvent(PublishingFailEvent pEvent) {
        handlePublishEvent(pEvent);
    }

    /**
     * Handles publish approves.
     *
     * @param pEvent the event
     */
    private void handlePublishApproveEvent(PublishingApproveEvent pEvent) {
        handlePublishEvent(pEvent);
    }

    /**
     * Handles publish rejects.
     *
     * @param pEvent the event
     */
    private void handlePublishRejectEvent(PublishingRejectEvent pEvent) {
        handlePublishEvent(pEvent);
    }

    /**
     * Handles publish create set.
     *
     * @param pEvent the event
     */
    private void handlePublishCreateSetEvent(PublishingCreateSetEvent pEvent) {
        handlePublishEvent(pEvent);
    }

    /**
     * Handles publish unlock
     *
     * @param pEvent the event
     */
    private void handlePublishingUnlockEvent(PublishingUnlockEvent pEvent) {
        handlePublishEvent(pEvent);
    }

    /**
     * @param pEvent the event
     */
    private void handlePublishEvent(PublishingEvent pEvent) {

        // Invalidate cache
        globalModelCacheManager.invalidateCachesByItemRefs(pEvent.getItemRefs());
        globalModelCacheManager.invalidateCachesByUuids(pEvent.getUuidList());

        // Invalidate url-level cache
        urlLevelCacheManager.invalidateUrlLevelCacheEntityForItemRefs(pEvent.getItemRefs());
        urlLevelCacheManager.invalidateUrlLevelCacheEntities(pEvent.getUuidList());

        // Invalidate gModel in url-level cache
        urlLevelCacheManager.clearGModelCache();

        // Invalidate portal foundation cache
        if (pEvent.getUuidList() != null && !pEvent.getUuidList().isEmpty()) {
            // Only the first UUID is used to find the owning portal, on the assumption that every
            // item in the publishing set shares one context.
            String uuid = pEvent.getUuidList().get(0);
            Item item = null;
            try {
                item = unsecuredItemDao.getByUUID(uuid);

                // An item's context item name is looked up as a portal name under "[BBHOST]". The
                // cast fails with ClassCastException if the result is not a Portal.
                Portal portal = (Portal) unsecuredItemDao.getByContextItemNameItemName("[BBHOST]", item.getContextItemName());
                invalidateCacheForPersistedItem(portal);
            } catch (ItemNotFoundException e) {
                // item stays null only when the UUID lookup failed, so the log tells which of the
                // two lookups missed.
                if (item == null) {
                    LOGGER.info("Item with uuid {} not found.", uuid);
                } else {
                    LOGGER.info("Portal {} not found.", item.getContextItemName());
                }
            }
        }
    }

    /**
     * @param deleteEvent the event
     */
    private void handleDeleteItemEvent(DeleteItemEvent deleteEvent) {
        String contextName = deleteEvent.getContextName();
        Item item = deleteEvent.getExistingItem();

        // Portals are invalidated here and again through invalidateCacheForPortal, which also
        // drops all portal-wide entries because the new portal is null.
        invalidateCacheForItem(contextName, item);
        if (item instanceof Portal) {
            // Portal is a top element, so we must invalidate cache for it and all sub elements of it.
            invalidateCacheForPortal((Portal) item, null);
        } else if (contextName.equals(item.getParentItemName())) {
            invalidateCacheForTheParentHierarchyOf("[BBHOST]", item);
        } else {
            invalidateCacheForTheParentHierarchyOf(contextName, item);
        }

        //
        // Handle URL-level cache
        // Clear all values cached in Global Gml cache to prevent parsing of obsolete links from it.
        //
        if (item instanceof Link) {
            urlLevelCacheManager.clearGModelCache();
        }
    }

    private void handleUpdateItemRightEvent(UpdateItemRightsEvent updateItemRightsEvent) {
        // A null delta skips the move check in handleUpdate; for portals it triggers the full
        // portal-wide invalidation.
        handleUpdate(updateItemRightsEvent.getContextName(), updateItemRightsEvent.getExistingItem(), null);
    }

    /**
     * Invalidates the global model and URL-level cache entries of the item.
     *
     * @param item the item
     */
    private void invalidateCacheForPersistedItem(Item item) {
        LOGGER.debug("Invalidating cache for uuid: {}, item: {}.", item.getUuid(), item);
        globalModelCacheManager.invalidateCachesByItem(item);
        urlLevelCacheManager.invalidateUrlLevelCacheEntityForItem(item);

        invalidateCacheForExtensions(item);
    }

    /**
     * Invalidates the extension cache entries of deployed or assigned items.
     *
     * @param persistedItem the updated item
     */
    private void invalidateCacheForExtensions(Item persistedItem) {
        // Only DEPLOYED or ASSIGNED items have extension cache entries cleared; items in any other
        // state, or with a null state, are skipped.
        State state = persistedItem.getState();
        if ((state == State.DEPLOYED)
                || (state == State.ASSIGNED)) {
            LOGGER.debug("Invalidating cache for extensions of {}.", persistedItem);
            globalModelCacheManager.invalidateCacheForExtensions(persistedItem);
            urlLevelCacheManager.invalidateCacheForExtensions(persistedItem);
        }
    }
}

package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.ItemBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.utils.DesignModeModelTransformationUtils;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemCannotBeDeletedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PublicationStatus;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.VirtualExtensionData;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Abstract implementation of a generic business process for items.
 * 
 * @param <T>
 *            actual item type
 * 
 */
public abstract class AbstractGenericBusinessProcess<T extends Item> implements ItemBusinessProcess<T> {

    /**
     * Logger used for the debug messages when a virtually extended parent is created and when a
     * guarded item is not found.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractGenericBusinessProcess.class);

    /*
     * business service for the specific item type (e.g. Page when T == Page)
     */
    private final ItemBusinessService<T> specificItemBusinessService;

    /**
     * Works on items of any type, because a parent created on the fly may be a container or other
     * type unrelated to T.
     */
    private final ItemBusinessService<Item> genericItemBusinessService;

    /**
     * Type-specific data access, also used to walk the parent chain and look up extensions on a
     * page.
     */
    private final ItemDao<T> itemDao;

    /**
     * Decides whether parent checking and the master page deletion guard apply; both only run when
     * the global model is in use.
     */
    private final SecurityHelper securityHelper;

    /**
     * Read only by the deletion guard, which applies only in editorial mode.
     */
    private final ApplicationConfiguration applicationConfiguration;

    /**
     * Constructor
     * 
     * @param pSpecificItemBusinessService
     *            business service for actual item type
     * @param pGenericItemBusinessService
     *            business service for items of any type (used for creating virtually extended parents)
     * @param pItemDao
     *            data access for actual item type
     * @param pSecurityHelper
     *            security helper instance (used for switching between local and global model security)
     * @param pApplicationConfiguration
     *            application configuration instance (used to check for editorial mode)
     */
    public AbstractGenericBusinessProcess(
            final ItemBusinessService<T> pSpecificItemBusinessService,
            final ItemBusinessService<Item> pGenericItemBusinessService, final ItemDao<T> pItemDao,
            final SecurityHelper pSecurityHelper, final ApplicationConfiguration pApplicationConfiguration) {
        specificItemBusinessService = pSpecificItemBusinessService;
        genericItemBusinessService = pGenericItemBusinessService;
        itemDao = pItemDao;
        securityHelper = pSecurityHelper;
        applicationConfiguration = pApplicationConfiguration;
    }

    /**
     * The parent check runs before the create so that any missing virtual parent exists first,
     * inside the same transaction; a failure in either step rolls both back.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public T createItem(final String pContextItemName, final T pItem) throws FoundationException {
        final String itemName = pItem.getName();
        checkParentItem(pContextItemName, itemName, pItem);
        return specificItemBusinessService.createItem(pContextItemName, pItem);
    }

    /**
     * Same order as create: the parent may be rewritten or created before the update is delegated.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public T updateItem(final String pContextItemName, final String pItemName, final T pItem)
            throws FoundationException {
        checkParentItem(pContextItemName, pItemName, pItem);
        return specificItemBusinessService.updateItem(pContextItemName, pItemName, pItem);
    }

    /**
     * Deletion is delegated directly; subclasses may call
     * guardDeletionOfPublishedItemFromMasterPage before deleting.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteItem(final String pContextItemName, final String pItemName) throws FoundationException {
        specificItemBusinessService.deleteItem(pContextItemName, pItemName);
    }

    /**
     * Check all parents of current item tree to detect virtually extended items and to create items in global model
     * extending the the target portal in the design context
     * 
     * @param pPortalName
     *            name of the portal
     * @param pItemName
     *            name of the item
     * @param pItem
     *            the item
     * @throws FoundationException
     *             if something goes wrong
     */
    private void checkParentItem(final String pPortalName, final String pItemName, final T pItem) throws FoundationException {
        // only for global model
        if (securityHelper.isUsingGlobalModel()) {
            // True when the item needs its parent to exist as a virtual extension, either because
            // a parent name is already set or because the extension walk below finds a manageable
            // area.
            boolean checkAndCreateParent = false;
            if (StringUtils.hasText(pItem.getParentItemName())) {
                checkAndCreateParent = true;
            } else {
                // must be new child of global item, check if item fulfills all restrictions and must be created
                final VirtualExtensionData virtualExtensionData = DesignModeModelTransformationUtils
                       .parseItemNameOfExtension(pPortalName, pItemName);

                // Null means the item name does not describe an extension, so the item is left as
                // it is.
                if (virtualExtensionData != null) {
                    // Set only when the upward walk stops on a manageable container rather than on
                    // a page.
                    boolean insideManageableArea = false;
                    // in case the user creates/updates an item that extends a globalModel item
                    // always extends the closest manageable area it finds in the parent tree

                    // get the extended item of "item to be created"
                    final Item extendedItem = itemDao.getByContextItemNameItemName(pPortalName,
                            virtualExtensionData.getExtendedItemName());
                    // get the "extended item parent" page/container
                    Item parentItem = itemDao.getByContextItemNameItemName(pPortalName,
                            extendedItem.getParentItemName());
                    // Cleared once the direct parent is a page or a manageable container;
                    // otherwise the loop climbs further.
                    boolean fetchParent = true;
                    if (parentItem instanceof Page) {
                        // found a page wihout finding a manageable container before.
                        // the parent is not virtually extended.
                        // Just use the parent item name of the "item to be created"
                        fetchParent = false;
                    } else if (parentItem instanceof Container) {
                        // so the parent item is a container
                        final Container container = (Container) parentItem;
                        // A manageable direct parent resolves at once: the item is attached to
                        // that container's extension on the current page, which is created here
                        // when it does not exist yet.
                        if (container.isManageableArea()) {
                            // found a manageable area, we will extend globalModel items from here on.
                            fetchParent = false;

                            // first, get the page of the current item to be created
                            final Item page = itemDao.getByContextItemNameItemName(pPortalName,
                                    virtualExtensionData.getPageName());
                            // now we look for the virtually extended container according to the current page
                            Item item = itemDao.getExtensionOnPage(container, page.getPageId());
                            if (item == null) {
                                item = createParentItem((Page) page, DesignModeModelTransformationUtils
                                        .createItemNameForExtension(container.getName(),
                                                virtualExtensionData.getPageName()), container.getName());
                            }
                            // finally we found a container, we will set it as the parent of the "item to be created"
                            pItem.setParentItemName(item.getName());
                        }
                    }
                    // always fetch parent until we find a page/manageable area
                    while (fetchParent) {
                        // Each step climbs one level; the walk assumes a page or manageable
                        // container is reached before the parent name runs out, since a failed
                        // lookup throws from the data access layer.
                        parentItem = itemDao.getByContextItemNameItemName(pPortalName,
                                parentItem.getParentItemName());
                        if (parentItem instanceof Page) {
                            fetchParent = false;
                        } else if (parentItem instanceof Container) {
                            final Container container = (Container) parentItem;
                            if (container.isManageableArea()) {
                                fetchParent = false;
                                // found a manageable area in the parent tree -> the item needs to virtual extend the
                                // global model
                                insideManageableArea = true;
                            }
                        }
                    }
                    // The new parent name is built from the extended item's direct parent and the
                    // page name, not from the manageable area found higher up; any missing levels
                    // in between are created recursively by createParentItem.
                    if (insideManageableArea) {
                        // the parent becomes the extension of the extended item's parent on the current page
                        pItem.setParentItemName(DesignModeModelTransformationUtils.createItemNameForExtension(
                                extendedItem.getParentItemName(), virtualExtensionData.getPageName()));
                        checkAndCreateParent = true;
                    }
                }
            }
            // The parent name is parsed again because it may have been set by the caller or by the
            // branch above.
            if (checkAndCreateParent) {
                // if item is virtually extended -> construct extension on the parent of the current item
                // 1) get item name of the parent item
                // 2) get current page name from the parent item name
                // 3) if not exist create this item (important: very all parents from current item until first page are
                // virtually created)
                final VirtualExtensionData virtualExtensionDataParent = DesignModeModelTransformationUtils
                        .parseItemNameOfExtension(pItem.getContextItemName(), pItem.getParentItemName());
                // A parent name that is not an extension name is left as it is and never created
                // here.
                if (virtualExtensionDataParent != null) {
                    try {
                        // This lookup only tests existence; the result is ignored and only the
                        // not-found case leads to creation.
                        itemDao.getByContextItemNameItemName(pPortalName, pItem.getParentItemName());
                    } catch (final ItemNotFoundException infe) {
                        // parent item not found, so we need to create it without any property values
                        LOGGER.debug("Parent item is virtually extended, create parent {} - {}", pPortalName,
                                pItem.getParentItemName());
                        // The page named in the extension name must exist and be a Page, or the
                        // cast fails.
                        final Page page = (Page) itemDao.getByContextItemNameItemName(pPortalName,
                                virtualExtensionDataParent.getPageName());
                        // Creates the missing parent and, recursively, every missing ancestor up
                        // to one that already has an extension on this page.
                        createParentItem(page, pItem.getParentItemName(), virtualExtensionDataParent.getExtendedItemName());
                    }
                }
            }
        }
    }

    /**
     * Recursively creates a virtual extension of extendedItemName on the given page, first making
     * sure its own parent's extension exists. Recursion ends at the first ancestor whose extension
     * on the page already exists; an ancestor without such an extension keeps the chain climbing.
     */
    private Item createParentItem(final Page page, final String parentItemName, final String extendedItemName) throws FoundationException {
        // no propertyValues or itemTags copied to parent level area
        final Item extendingItem = itemDao.getByContextItemNameItemName(page.getContextItemName(), extendedItemName);
        // Takes a fresh instance of the extended item's type, so property values and tags are left
        // out of the new item.
        final Item parentItem = extendingItem.newInstanceWithCacheMetaData();
        parentItem.setContextItemName(page.getContextItemName());
        parentItem.setName(parentItemName);
        parentItem.setExtendedItemName(extendedItemName);
        final Item extendingParentItem = itemDao.getByContextItemNameItemName(page.getContextItemName(), extendingItem.getParentItemName());
        Item extendedParentItem = itemDao.getExtensionOnPage(
                extendingParentItem, page.getPageId());
        // No extension of the extended item's parent on this page yet, so create one first; its
        // name follows the same extension naming from the parent name and page name.
        if (extendedParentItem == null) {
            extendedParentItem = createParentItem(page, DesignModeModelTransformationUtils.createItemNameForExtension(
                    extendingItem.getParentItemName(), page.getName()), extendingItem.getParentItemName());
        }
        parentItem.setParentItemName(extendedParentItem.getName());
        // Created through the generic service because the new item's type is that of the extended
        // item, not T.
        return this.genericItemBusinessService.createItem(parentItem.getContextItemName(), parentItem);
    }
    
    /**
     * Guards the deletion of an item from a master page.
     * It is not allowed to delete an item from a master page that has been published at leas once.
     * @param contextItemName
     * @param itemName
     * @throws ItemCannotBeDeletedException
     */
    protected void guardDeletionOfPublishedItemFromMasterPage(final String contextItemName, final String itemName)
            throws ItemCannotBeDeletedException {

        // Only editorial mode with the global model is guarded; in all other cases deletion goes
        // ahead.
        if (applicationConfiguration.isEditorial() && securityHelper.isUsingGlobalModel()) {
            try {
                Item item = this.itemDao.getByContextItemNameItemName(contextItemName, itemName);
                Long pageId = item.getPageId();
                // Items with no page id are not on any page and can always be deleted.
                if (pageId != null) {
                    // Assumes the id refers to a Page; any other type fails the cast.
                    Page page = (Page) this.itemDao.getById(pageId);
                    // Both conditions must hold: an unpublished item on a master page, or a
                    // published item on an ordinary page, may be deleted.
                    if (page.isMasterPage() && item.getPublicationStatus() == PublicationStatus.PUBLISHED) {
                        // not allowed to delete from a master page
                        throw new ItemCannotBeDeletedException(
                                "You cannot delete an item that has been published from a published master page.");
                    }
                }

            } catch (final ItemNotFoundException e) {
                // A missing item is not an error here; the guard passes and the delete call
                // decides what happens.
                if(LOGGER.isDebugEnabled()) {
                    // not there means there is nothing to delete
                    LOGGER.debug(
                            "Item [" + itemName + "] in context [" + contextItemName + "] was not found in guard deletion.  Ignoring.");
                }
            }
        }
    }
}

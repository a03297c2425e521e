/*
 * Before an item is created or updated, this code makes sure its parent exists when the global
 * model is in use, then hands the item to the type-specific service. The parent name is either
 * given on the item or worked out by walking up from the item the virtual extension extends. When
 * a missing parent is itself a virtual extension on a page, it is created recursively through the
 * generic service. Deletion goes straight to the specific service. Subclasses also get a guard
 * that refuses to delete published items on master pages in editorial mode.
 */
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
 * Common logic for item business processes.
 *
 */
public abstract class AbstractGenericBusinessProcess<T extends Item> implements ItemBusinessProcess<T> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractGenericBusinessProcess.class);

    /**
     * Receives every create, update and delete once the parent check has run.
     */
    private final ItemBusinessService<T> specificItemBusinessService;
    /**
     * Used only to persist parent items created here, which can be of any item type, so it is
     * typed on Item rather than T.
     */
    private final ItemBusinessService<Item> genericItemBusinessService;
    /**
     * Used for all lookups; it is cast to ItemDao<Item> where getExtensionOnPage needs an
     * arbitrary Item such as a container.
     */
    private final ItemDao<T> itemDao;
    private final SecurityHelper securityHelper;

    private final ApplicationConfiguration applicationConfiguration;

    /**
     * Stores the collaborators as given, with no null checks, so a missing dependency surfaces
     * only on first use.
     */
    public AbstractGenericBusinessProcess(final ItemBusinessService<T> pSpecificItemBusinessService,
            final ItemBusinessService<Item> pGenericItemBusinessService,
            final ItemDao<T> pItemDao,
            final SecurityHelper pSecurityHelper,
            final ApplicationConfiguration pApplicationConfiguration) {
        specificItemBusinessService = pSpecificItemBusinessService;
        genericItemBusinessService = pGenericItemBusinessService;
        itemDao = pItemDao;
        securityHelper = pSecurityHelper;
        applicationConfiguration = pApplicationConfiguration;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public T createItem(final String pPortalName, final T pItem) throws FoundationException {
        // The check runs first because it may rewrite pItem's parent name and create parent items,
        // which the create then relies on; for a create, the item's own name is the one parsed as
        // an extension name.
        checkParentItem(pPortalName, pItem.getName(), pItem);

        return specificItemBusinessService.createItem(pPortalName, pItem);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public T updateItem(final String pPortalName, final String pItemName, final T pItem) throws FoundationException {
        // Unlike create, the name parsed for the check is the path name pItemName, not the name
        // carried on pItem.
        checkParentItem(pPortalName, pItemName, pItem);
        return specificItemBusinessService.updateItem(pPortalName, pItemName, pItem);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteItem(final String pContextItemName, final String pItemName) throws FoundationException {

        // No parent check and no deletion guard run here; subclasses that need the guard must call
        // it themselves.
        specificItemBusinessService.deleteItem(pContextItemName, pItemName);
    }

    @SuppressWarnings("unchecked")
    private void checkParentItem(final String pPortalName, final String pItemName, final T pItem) throws FoundationException {
        // Outside the global model this method does nothing, and the item keeps whatever parent
        // name it already has.
        if (securityHelper.isUsingGlobalModel()) {
            boolean checkAndCreateParent = false;

            // An explicit parent name skips all deduction and goes straight to the existence check
            // and creation further down.
            if (StringUtils.hasText(pItem.getParentItemName())) {
                checkAndCreateParent = true;
            } else {
                // A null result means pItemName is not a virtual extension name, and with no
                // parent given nothing else is done.
                VirtualExtensionData virtualExtensionData = DesignModeModelTransformationUtils
                        .parseItemNameOfExtension(pPortalName, pItemName);

                if (virtualExtensionData != null) {
                    boolean insideManageableArea = false;
                    Item extendedItem = itemDao.getByContextItemNameItemName(pPortalName, virtualExtensionData
                            .getExtendedItemName());
                    // Both lookups must succeed; a missing extended item or missing parent makes
                    // the DAO's exception propagate and aborts the create or update.
                    Item parentItem = itemDao.getByContextItemNameItemName(pPortalName, extendedItem.getParentItemName());
                    boolean fetchParent = true;

                    // A page as direct parent means the parent needs no rewriting, and
                    // insideManageableArea stays false.
                    if (parentItem instanceof Page) {
                        fetchParent = false;
                    } else if (parentItem instanceof Container) {
                        Container container = (Container) parentItem;
                        // A manageable area as direct parent makes the parent the area's extension
                        // on this page, so checkAndCreateParent is not set.
                        if (container.isManageableArea()) {
                            fetchParent = false;
                            Item page = itemDao.getByContextItemNameItemName(pPortalName,
                                    virtualExtensionData.getPageName());
                            Item item = ((ItemDao<Item>)itemDao).getExtensionOnPage(container, page.getPageId());
                            // The parent is the extension of the manageable area on the page,
                            // which is created here when it does not exist yet.
                            if (item == null) {
                                // The returned item is used for its name only; the page lookup
                                // result is cast to Page without a type check.
                                item = createParentItem((Page) page, DesignModeModelTransformationUtils
                                        .createItemNameForExtension(container.getName(),
                                                virtualExtensionData.getPageName()), container.getName());
                            }
                            pItem.setParentItemName(item.getName());
                        }
                    }

                    // walk up the ancestors until a page or a manageable area is reached
                    while (fetchParent) {
                        // Each pass fetches the next ancestor. The loop ends only at a Page or a
                        // manageable Container; an ancestor lookup that fails propagates out.
                        parentItem = itemDao.getByContextItemNameItemName(pPortalName, parentItem.getParentItemName());
                        if (parentItem instanceof Page) {
                            fetchParent = false;
                        } else if (parentItem instanceof Container) {
                            Container container = (Container) parentItem;
                            if (container.isManageableArea()) {
                                fetchParent = false;
                                insideManageableArea = true;
                            }
                        }
                    }

                    // Only a manageable area found higher up changes the parent: it becomes the
                    // extension name built from the extended item's parent and the page name. The
                    // flag then sends that name through the existence check below.
                    if (insideManageableArea) {
                        pItem.setParentItemName(DesignModeModelTransformationUtils.
                                createItemNameForExtension(extendedItem.getParentItemName(), virtualExtensionData.
                                        getPageName()));
                        checkAndCreateParent = true;
                    }
                }
            }

            if (checkAndCreateParent) {
                VirtualExtensionData virtualExtensionDataParent = DesignModeModelTransformationUtils
                        .parseItemNameOfExtension(pItem.getContextItemName(), pItem.getParentItemName());
                // A parent name that does not parse as an extension is used as it is and never
                // created here.
                if (virtualExtensionDataParent != null) {
                    try {
                        // The returned item is discarded; the call serves only as an existence
                        // probe, and its ItemNotFoundException triggers the creation.
                        itemDao.getByContextItemNameItemName(pPortalName, pItem.getParentItemName());
                    } catch (ItemNotFoundException infe) {
                        LOGGER.debug("Parent item is virtually extended, create parent {} - {}", pPortalName, pItem
                                .getParentItemName());

                        // The page is the one encoded in the parent's extension name and must
                        // exist; the result is cast to Page.
                        Page page = (Page) itemDao.getByContextItemNameItemName(pPortalName, virtualExtensionDataParent
                                .getPageName());
                        createParentItem(page, pItem.getParentItemName(), virtualExtensionDataParent.getExtendedItemName());
                    }
                }
            }
        }
    }

    /**
     * Creates a virtual extension named parentItemName of the item extendedItemName in the page's
     * context. Before saving, it makes sure the extension of that item's own parent exists on the
     * page, recursing upward and stopping at the first ancestor whose extension already exists. It
     * returns the saved item, so callers can read its final name.
     */
    @SuppressWarnings("unchecked")
    private Item createParentItem(final Page page, final String parentItemName, final String extendedItemName) throws FoundationException {
        Item extendingItem = itemDao.getByContextItemNameItemName(page.getContextItemName(), extendedItemName);
        // The new item takes the template's concrete type and cache metadata, then gets its own
        // context, name and extended name.
        Item parentItem = extendingItem.newInstanceWithCacheMetaData();

        parentItem.setContextItemName(page.getContextItemName());
        parentItem.setName(parentItemName);
        parentItem.setExtendedItemName(extendedItemName);

        Item extendingParentItem = itemDao.getByContextItemNameItemName(page.getContextItemName(),
                extendingItem.getParentItemName());
        // Checks whether the template's parent already has an extension on this page; a null
        // result sends the recursion one level higher.
        Item extendedParentItem = ((ItemDao<Item>)itemDao).getExtensionOnPage(extendingParentItem, page.getPageId());

        if (extendedParentItem == null) {
            // The ancestor's extension name is built from the ancestor's name and the page name,
            // the same way the callers above build it.
            extendedParentItem = createParentItem(page, DesignModeModelTransformationUtils.
                    createItemNameForExtension(extendingItem.getParentItemName(), page.getName()),
                    extendingItem.getParentItemName());
        }

        // extend parent of extending item
        parentItem.setParentItemName(extendedParentItem.getName());

        // save item in portal context
        return genericItemBusinessService.createItem(parentItem.getContextItemName(), parentItem);
    }

    /**
     * Guards against deletions of published items from master pages.
     *
     * @param contextItemName The item name of the context.
     * @param itemName The item name of the item to delete.
     * @throws ItemCannotBeDeletedException If the guard rule fails.
     */
    protected void guardDeletionOfPublishedItemFromMasterPage(final String contextItemName,
            final String itemName) throws ItemCannotBeDeletedException {
        // Only guard in editorial mode when the global model is used.
        if (applicationConfiguration.isEditorial() && securityHelper.isUsingGlobalModel()) {
            try {
                // Get the item.
                final Item item = itemDao.getByContextItemNameItemName(contextItemName, itemName);
                // A null page id means the item is not on a page, and deletion is allowed.
                final Long pageId = item.getPageId();
                // Check if item is in a page at all.
                if (pageId != null) {
                    // The id is assumed to belong to a Page; another type would raise a
                    // ClassCastException.
                    final Page page = (Page) itemDao.getById(pageId);
                    // Check if is in a master page and if it's published.
                    if (page.isMasterPage() && item.getPublicationStatus() == PublicationStatus.PUBLISHED) {
                        // This is the only path that blocks deletion; a published item on a
                        // non-master page, or an unpublished one on a master page, passes.
                        throw new ItemCannotBeDeletedException("You cannot delete an item that has been " +
                                "published from a published master page.");
                    }
                }
            } catch (ItemNotFoundException e) {
                // A missing item does not block deletion; the guard leaves it to the delete call
                // that follows.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Item [" + itemName + "] in context ["
                        + contextItemName + "] was not found in guard deletion.  Ignoring.");
                }
            }
        }
    }

}

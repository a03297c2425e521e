package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.foundation.business.process.CustomPageBusinessProcess;
import com.galdalor.portal.foundation.business.process.ItemUtilsBusinessProcess;
import com.galdalor.portal.foundation.business.process.PageBusinessProcess;
import com.galdalor.portal.foundation.business.process.PortalCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.process.ServerCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemCannotBeDeletedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>The custom object that realizes page operations for the PM
 * (Presentation Manager).</p>
 */
@Service("customPageBusinessProcess")
public class CustomPageBusinessProcessImpl implements CustomPageBusinessProcess {
    
    /** Business service for page operations. */
    private final ItemBusinessService<Page> pageBusinessService;
    
    /** The page business process. */
    private final PageBusinessProcess pageBusinessProcess;
    
     /** The generic item business service. */
    private final ItemBusinessService itemBusinessService;
    
    /** The business service for link operations. */
    private final LinkBusinessService linkBusinessService;
    
    /** The server catalog business process. */
    private final ServerCatalogBusinessProcess serverCatalogBusinessProcess;
    
    /** The portal catalog business process. */
    private final PortalCatalogBusinessProcess portalCatalogBusinessProcess;
    
    /** item utils business process. */
    private final ItemUtilsBusinessProcess itemUtilsBusinessProcess;
    
    /** The security helper. */
    private final SecurityHelper securityHelper;
    
    /** The unsecured item dao. */
    private final UnsecuredItemDao unsecuredItemDao;
    
    /**
     * Creates the custom page business process.
     *
     * @param pServerCatalogBusinessProcess the p server catalog business process
     * @param pPortalCatalogBusinessProcess the p portal catalog business process
     * @param pLinkBusinessService the p link business service
     * @param pPageBusinessService for page-oriented operations
     * @param pPageBusinessProcess the p page business process
     * @param pSecurityHelper the p security helper
     * @param pItemBusinessService the p item business service
     * @param pItemUtilsBusinessProcess the p item utils business process
     * @param pUnsecuredItemDao the p unsecured item dao
     */
    @Autowired
    public CustomPageBusinessProcessImpl(
            @Qualifier("serverCatalogBusinessProcess") final ServerCatalogBusinessProcess pServerCatalogBusinessProcess,
            @Qualifier("portalCatalogBusinessProcess") final PortalCatalogBusinessProcess pPortalCatalogBusinessProcess,
            @Qualifier("linkBusinessService") final LinkBusinessService pLinkBusinessService,
            @Qualifier("pageBusinessService") final ItemBusinessService<Page> pPageBusinessService,
            @Qualifier("pageBusinessProcess") final PageBusinessProcess pPageBusinessProcess,
            @Qualifier("securityHelper") final SecurityHelper pSecurityHelper,
            @Qualifier("itemBusinessService") final ItemBusinessService pItemBusinessService,
            @Qualifier("itemUtilsBusinessProcess") final ItemUtilsBusinessProcess pItemUtilsBusinessProcess,
            @Qualifier("unsecuredItemDao") final UnsecuredItemDao pUnsecuredItemDao){
        serverCatalogBusinessProcess = pServerCatalogBusinessProcess;
        portalCatalogBusinessProcess = pPortalCatalogBusinessProcess;
        linkBusinessService = pLinkBusinessService;
        pageBusinessService = pPageBusinessService;
        pageBusinessProcess = pPageBusinessProcess;
        securityHelper = pSecurityHelper;
        itemBusinessService = pItemBusinessService;
        itemUtilsBusinessProcess = pItemUtilsBusinessProcess;
        unsecuredItemDao = pUnsecuredItemDao;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Exception.class }) 
    public void swapExtensions(final String pPortalName, final String pPageName,
            final Page pNewExtendedItem) throws FoundationException {
        
        // Only in GlobalModel
        if(securityHelper.isUsingGlobalModel()) {
            
            // Let's fetch extensions
            List<Page> extensions = pageBusinessService.getExtensions(pPortalName, pPageName);
            // A null or empty extension list leaves nothing to do, so the new extended page is not
            // even looked up.
            if(extensions != null && extensions.size() > 0) {
                // The new extended page is fetched once by name outside the loop, which also fails
                // before any extension is changed if that page does not exist in the portal.
                Page newExtendedItem = pageBusinessService.getItem(pPortalName,
                        pNewExtendedItem.getName(), false);
                
                for(Page page : extensions) {
                    
                    // The update is a delta, so a fresh Page carries only the extended item name
                    // and leaves other fields of each extension untouched.
                    Page updatedPage = new Page();
                    
                    updatedPage.setExtendedItemName(newExtendedItem.getName());
                    
                    pageBusinessProcess.updatePageItem(pPortalName, page.getName(),
                            updatedPage);
                }
            }
        } else {
            throw new AccessDeniedException("You are not allowed to swap extensions.");
        }
    }
    
    
    /**
     * Resets a regular page to its master page by deleting its extended items that the master
     * still provides and clearing preferences on those that must stay. Rejects master pages,
     * regular pages without a master, and calls outside the global model.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Exception.class }) 
    public void resetRegularPageToDefault(final String pPortalName, final String pPageName) throws FoundationException {
        
        // Only in GlobalModel
        if(securityHelper.isUsingGlobalModel()) {

            // Let's fetch regular page and check it's regular page
            // Since this is only used for regular pages, we use
            // unsecured data access.
            Page regularPage = (Page) unsecuredItemDao.getByContextItemNameItemName(
                    pPortalName, pPageName);
            // Only instantiated pages are regular pages; any other state is treated as a master
            // page and refused.
            if(!State.INSTANTIATED.equals(regularPage.getState())) {
                throw new AccessDeniedException("The page reset to default feature cannot be used on Master Pages");
            }
            
            // Let's check it has extension on a master page.
            if(regularPage.getExtendedItem() == null) {
                throw new AccessDeniedException("The page reset to default feature cannot be used on Regular Pages that do not use a Master Page");
            }
            
            // Let's fetch Master Page
            Page masterPage = (Page) unsecuredItemDao.getByContextItemNameItemName(
                    pPortalName, regularPage.getExtendedItem().getName());
            
            // Let's construct master page items, skipping the page itself
            // and manageable areas
            List<Item> masterPageItems = unsecuredItemDao.getItemsForPage(
                    masterPage.getPageId());
            // Master items are keyed by name, so a duplicate name keeps the last one read. The
            // page itself and manageable areas are left out, so regular items extending them are
            // always kept.
            Map<String, Item> masterPageItemsByName = new HashMap<String, Item>();
            for(Item item : masterPageItems) {
                
                boolean addItem = true;
                
                if(item.getId().equals(
                        masterPage.getId())) {
                    addItem = false;
                }
                
                if(item instanceof Container) {
                    Container container = (Container) item;
                    
                    if(container.isManageableArea()) {
                        addItem = false;
                    }
                }
                
                if(addItem) {
                    masterPageItemsByName.put(item.getName(),
                            item);
                }
            }
            
            // Let's fetch regular pages Items (same as did for master
            // pages items.)
            List<Item> regularPageItems = unsecuredItemDao.getItemsForPage(
                    regularPage.getPageId());
            
            // Items extended from a master page item are candidates for
            // deletion, all other items are kept.
            List<Item> extendedItemsToDelete  = new ArrayList<Item>();
            // Despite its name, this list also holds items whose extended item is not among the
            // master page items collected above, so these are never deleted.
            List<Item> nonExtendedItems = new ArrayList<Item>();
            
            for(Item item : regularPageItems) {
                
                if(item.getExtendedItem() == null) {
                    // No extension present so keep a reference
                    nonExtendedItems.add(item);
                                            
                } else if(!masterPageItemsByName.containsKey(
                        item.getExtendedItem().getName())) {
                    // Extended item is not part of master page so
                    // keep a reference as well.
                    nonExtendedItems.add(item);
                        
                } else {
                    // Extended item is also present in master page
                    // so consider it no more necessary and remember
                    // to only delete it if it has no missing
                    // unextended children. Otherwise we'll have to
                    // update it.
                    extendedItemsToDelete.add(item);
                }
            } // End for item in regular page items.
            
            // Now we have a list of extended items to delete, we filter it 
            // based on items that have children that are not extended child items
            // (moved items, created items, unextended version of master page item). 
            // That way we can easily find the items to delete.
            List<Item> extendedItemsToUpdate = new ArrayList<Item>();
            // A kept item whose parent is a deletion candidate would lose its parent, so that
            // parent moves to the update list. For example, a created widget under an extended
            // container keeps the container.
            for(Item item : nonExtendedItems) {
                for(Item itemToDelete : extendedItemsToDelete) {
                    if(itemToDelete.getName().equals(item.getParentItemName())) {
                        extendedItemsToUpdate.add(itemToDelete);
                        break;
                    }
                }
            }
            // Runs after the scan so that the candidate list is not modified while it is being
            // iterated.
            extendedItemsToDelete.removeAll(extendedItemsToUpdate);
            
            // Now we need to continue checking whether we still have to keep some 
            // of the items targeted for deletion, because they have children that
            // are marked for update.
            boolean continueChecking = true;
            // Walks up the ancestor chain one level per pass until no candidate is the parent of
            // an item to update. For example, widget then container then area takes two passes
            // before stopping. It ends because every pass either moves at least one candidate or
            // stops.
            while(continueChecking) {
                
                List<Item> extendedItemsToUpdateToo = new ArrayList<Item>();
                
                for(Item item : extendedItemsToUpdate) {
                    for(Item itemToDelete : extendedItemsToDelete) {
                        if(itemToDelete.getName().equals(item.getParentItemName())) {
                            extendedItemsToUpdateToo.add(itemToDelete);
                            break;
                        }
                    }
                }
                // An empty pass means no remaining candidate is the parent of a kept item, so the
                // rest can be deleted.
                if(extendedItemsToUpdateToo.size() == 0) {
                    continueChecking = false;
                    
                } else {
                    extendedItemsToUpdate.addAll(extendedItemsToUpdateToo);
                    // Removing the newly added items stops them being matched again in a later
                    // pass.
                    extendedItemsToDelete.removeAll(extendedItemsToUpdateToo);
                }
            } // End of while loop
            
            // Iterate the items to be updated to be reset and de-instantiate them.
            for(Item item : extendedItemsToUpdate) {
                
                // Instantiate a new item (this will only contain the properties that 
                // we want to de-instantiate.)
                Item updateItem = null;
                try {
                    // The delta must be the same concrete type as the item it updates, so the
                    // item's own class is instantiated reflectively. This needs a public
                    // no-argument constructor.
                    updateItem = item.getClass().newInstance();
                    updateItem.setName(item.getName());
                    
                    // Each existing preference is sent by name only and marked for deletion, so
                    // the item falls back to the values it inherits rather than holding a local
                    // override.
                    for(PropertyDefinition propertyDefinition : item.getPreferences()) {
                        PropertyDefinition updatedPropertyDefinition = new PropertyDefinition(
                                propertyDefinition.getName());
                        updatedPropertyDefinition.setMarkedForDeletion(Boolean.TRUE);
                        
                        updateItem.setProperty(updatedPropertyDefinition);
                    }
                    
                    // Update item to be reset to default
                    itemBusinessService.updateItem(pPortalName, updateItem.getName(), 
                            updateItem);
                    
                } catch (final InstantiationException e) {
                    // A reflective failure becomes an unchecked exception; with rollbackFor set to
                    // Exception, the whole transaction still rolls back.
                    throw new FoundationRuntimeException("Failed to reset page");
                } catch (final IllegalAccessException e) {
                    throw new FoundationRuntimeException("Failed to reset page");
                }
            } // End of for extendedItemsToUpdate
            
            // Finally delete obsolete items.
            itemBusinessService.deleteItems(pPortalName, extendedItemsToDelete);
            
            
        } else {
            throw new AccessDeniedException("You are not allowed to use the page reset to default feature.");
        }
    }
    
    /**
     * Turns a page into a targeting page by emptying the given container and moving the page's
     * direct children into it.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = {
            Exception.class })
    public void convertToTargetingPage(final String pPortalName, final String pPageName,
            final String pContainerName) throws FoundationException {
        //fetch both the page and the container.
        Page sourceItem = pageBusinessService.getUntransformedItem(pPortalName,
                pPageName);
        // Target container children are deleted before the page children are moved in, so only the
        // moved items remain under the container.
        BaseContainer targetContainer = (BaseContainer) itemBusinessService.getUntransformedItem(
                pPortalName, pContainerName);
        //remove the current children of the container with 1 level depth.
        List<Item> childrenToBeDeleted = itemUtilsBusinessProcess.getChildren(targetContainer, 1);
        itemBusinessService.deleteItems(pPortalName, childrenToBeDeleted);
        //move the page children to the target container.
        List<Item> children = itemUtilsBusinessProcess.getChildren(sourceItem, 1);
        for (Item child : children) {
            //skip the targeting container item.
            if (!child.getName().equals(targetContainer.getParentItemName())) {
                child.setParentItemName(pContainerName);
                itemBusinessService.updateItem(pPortalName, child.getName(), child);
            }
        }
    }
    
    /**
     * Reverses the targeting conversion by moving the container's children onto the page and then
     * deleting the container's parent.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = {
            Exception.class })
    public void convertToRegularPage(final String pPortalName, final String pPageName,
            final String pContainerName) throws FoundationException {
        //fetch the container.
        BaseContainer targetContainer = (BaseContainer) itemBusinessService.getUntransformedItem(
                pPortalName, pContainerName);
        // The name is read before the children are moved because the targeting container item is
        // deleted afterwards.
        String targetingContainerName = targetContainer.getParentItemName();
        //move the targeting container children to the targeted page.
        List<Item> children = itemUtilsBusinessProcess.getChildren(targetContainer, 1);
        // Each child gets its own delta of the child's own type, carrying only the new parent
        // name, so no other field of the children changes.
        for (Item child : children) {
            Item delta = child.createNewInstance();
            delta.setParentItemName(pPageName);
            itemBusinessService.updateItem(pPortalName, child.getName(), delta);
        }
        //remove the targeting container.
        itemBusinessService.deleteItem(pPortalName, targetingContainerName);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = {
            Exception.class })
    public void deleteMasterPage(final String portalName, final String pageName)
            throws FoundationException {

        // A master page that other pages still extend is refused, since deleting it would leave
        // those pages without their master.
        if (pageBusinessService.hasExtensions(portalName, pageName)) {

            throw new FoundationStructureException(MessageFormat.format(
                    "Cannot be deleted, the page {0} is used as an extension for other pages.", pageName));
        }

        // The "[BBHOST]" context means a server-level page, so it is deleted through the server
        // catalog, and links are not cleaned up on this path.
        if ("[BBHOST]".equals(portalName)) {
            serverCatalogBusinessProcess.delete(pageName);
        } else {
            Item item = itemBusinessService.getItem(portalName, pageName, false);

            // Links to the page are deleted first, so none is left pointing at a page that no
            // longer exists.
            deleteLinksReferringTo(item.getUuid());
            portalCatalogBusinessProcess.delete(portalName, pageName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Exception.class }) 
    public Link createMasterPage(final String portalName, final Page masterPage) throws FoundationException {
        // make sure our input is valid
        masterPage.setContextItemName(portalName);
        // These values are set on the caller's object, overriding whatever was passed in, so the
        // page always belongs to this portal and is manageable.
        masterPage.setManageable(Boolean.TRUE);

        Catalog catalog = new Catalog();
        catalog.add(masterPage);
        portalCatalogBusinessProcess.save(portalName, catalog);
        // The link is created after the catalog save, because it refers to the page that was just
        // stored.
        return linkBusinessService.createMissingMasterPageLink(masterPage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Exception.class }) 
    public void updateMasterPage(final String portalName, final String pageName,
            final Page masterPage) throws FoundationException {
        // make sure our input is valid
        masterPage.setContextItemName(portalName);
        masterPage.setManageable(Boolean.TRUE);

        portalCatalogBusinessProcess.update(portalName, pageName, masterPage);
    }
    
    /*****************************************************************************
     * PRIVATE methods
     ****************************************************************************/

    /**
     * Deletes links referring to the given page.
     * 
     * @param pageUuid
     *            The UUID of the page
     * @throws ItemCannotBeDeletedException
     *             Thrown if a link cannot be deleted.
     * @throws ItemLockedException
     *             Thrown if the object is somehow locked.
     * @throws ItemNotFoundException
     *             Thrown if the object cannot be found
     */
    private void deleteLinksReferringTo(final String pageUuid) throws ItemLockedException,
            ItemCannotBeDeletedException, ItemNotFoundException {

        // Every link returned for the UUID is deleted one by one. The first failure throws,
        // leaving the rest undeleted until the transaction rolls back.
        List<Link> linksReferringTo = linkBusinessService.getLinksReferringTo(pageUuid);

        for (Link link : linksReferringTo) {
            linkBusinessService.deleteItem(link);
        }
    }
    
}

/*
 * Handles page create, update, delete and default-landing lookup for a portal by delegating
 * storage to the page and portal business services. An update loads the stored page, checks the
 * requested extended item name change, and snapshots the page's extension state when the global
 * model is on. It then persists the delta and, still under the global model, syncs the extended
 * item name, moves the portal's default landing page reference on rename, extends the page when a
 * new extension appears, and hands the old children to a master-page switch. Creation persists
 * first and extends afterwards; deletion is refused for the default landing page and for pages
 * other pages extend.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.foundation.business.process.ItemUtilsBusinessProcess;
import com.galdalor.portal.foundation.business.process.PageBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.PortalBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;

import java.text.MessageFormat;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * The Class PageBusinessProcessImpl.
 */
@Service("pageBusinessProcess")
public class PageBusinessProcessImpl implements PageBusinessProcess {

    /** The page business service. */
    private final transient ItemBusinessService<Page> pageBusinessService;

    /** The portal business service. */
    private final transient PortalBusinessService portalBusinessService;

    /** The item utils business process. */
    @Autowired
    private ItemUtilsBusinessProcess itemUtilsBusinessProcess;

    /** The security helper. */
    @Autowired
    @Qualifier("securityHelper")
    private SecurityHelper securityHelper;

    /**
     * {0} is filled with "updated" or "original" and {1} with the page name, e.g. "original" and
     * page "home" give "Cannot be updated, original ExtendedItemName property of page home should
     * not be empty."
     */
    private static final String CANNOT_BE_UPDATED_MESSAGE_PATTERN //
        = "Cannot be updated, {0} ExtendedItemName property of page {1} should not be empty.";

    /**
     * Instantiates a new page business process impl.
     *
     * @param pPageBusinessService the p page business service
     * @param pPortalBusinessService the p portal business service
     */
    @Autowired
    public PageBusinessProcessImpl(
        @Qualifier("pageBusinessService") final ItemBusinessService<Page> pPageBusinessService,
        @Qualifier("portalBusinessService") final PortalBusinessService pPortalBusinessService) {
        // Only the two services are set here; the two field-injected collaborators are filled by
        // Spring after construction, so they are still null inside this constructor.
        super();
        pageBusinessService = pPageBusinessService;
        portalBusinessService = pPortalBusinessService;
    }

    /*
     * @see
     * com.galdalor.portal.foundation.business.process.PageBusinessProcess#updatePageItem(java.lang.String,
     * java.lang.String, com.galdalor.portal.foundation.domain.model.Page)
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updatePageItem(final String pPortalName, final String pPageName,
        final Page pageDelta) throws FoundationException {

        // Retrieve the page we're updating, using the original name.
        final Page originalPage = pageBusinessService
            .getItem(pPortalName, pPageName, Boolean.FALSE);

        // Check if things are okey...
        validateExtendedItemName(originalPage, pageDelta);
        
        
        // Before persisting...
        boolean originalPageExtended = false;
        // Snapshot taken before updateItem so the after-persist steps compare against the
        // extension state as loaded; the children, read to depth 2, are what a later master-page
        // switch receives.
        String originalExtendedItemName = null;
        List<Item> originalPageChildren = null;
        // StringUtils.hasText is false for null, empty and whitespace-only names, so a blank name
        // counts as not extended and the snapshot stays false/null.
        if (securityHelper.isUsingGlobalModel()
            && StringUtils.hasText(originalPage.getExtendedItemName())) {
            originalPageExtended = true;
            originalExtendedItemName = originalPage.getExtendedItemName();
            originalPageChildren = itemUtilsBusinessProcess.getChildren(originalPage, 2);
        }

        // The update is addressed by the original name pPageName; a new name, if any, travels
        // inside pageDelta.
        Page updatedPage = pageBusinessService.updateItem(pPortalName, pPageName, pageDelta);

        // After persisting...
        if (securityHelper.isUsingGlobalModel()) {

            // The post-persist extension state comes from the resolved extended item object, not
            // from the name string on the delta.
            boolean updatedPageExtended = false;
            String updatedExtendedItemName = null;

            if (updatedPage.getExtendedItem() != null) {
                updatedPageExtended = true;
                updatedExtendedItemName = updatedPage.getExtendedItem().getName();
                // Copies the resolved item's name onto the name property so the page reflects the
                // extension it actually points to.
                updatedPage.setExtendedItemName(updatedPage.getExtendedItem().getName());
            }

            // Runs only when the delta names the page differently; e.g. renaming "home" to "start"
            // while the portal's default landing page is "home" sets the portal to "start".
            if ((pageDelta.getName() != null) && (!pageDelta.getName().equals(pPageName))) {
                final Portal portal = portalBusinessService.getPortal(pPortalName, false);
                final String defaultLandingPageName = portal.getDefaultLandingPage();

                // pPageName must be non-null here, since equals is called on it.
                if (pPageName.equals(defaultLandingPageName)) {
                    // If the page name has been updated and the page is marked as the default
                    // landing
                    // page, also update the portal.
                    portal.setDefaultLandingPage(pageDelta.getName());
                    // The portal is written back under its own current name, inside the same
                    // transaction as the page update.
                    portalBusinessService.updatePortal(portal.getName(), portal);
                }
            } // Update default landing page on portal.

            // Compares against the stored name on originalPage, so this fires both when an
            // extension is added and when it is switched; extendPage's result replaces updatedPage
            // for the steps below.
            if (StringUtils.hasText(updatedExtendedItemName) 
                    && !updatedExtendedItemName.equals(originalPage.getExtendedItemName())) {

                // An extension was added to the page.
                updatedPage.setExtendedItemName(updatedExtendedItemName);
                updatedPage = itemUtilsBusinessProcess.extendPage(updatedPage);
                
            }

            // originalExtendedItemName is non-null whenever originalPageExtended is true, because
            // both are set together in the snapshot block.
            if (originalPageExtended && updatedPageExtended 
                    && !originalExtendedItemName.equals(updatedExtendedItemName)) {
                // The manageable areas are switched between 2 master pages.

                itemUtilsBusinessProcess.switchBetweenMasterPages(originalPageChildren,
                    updatedPage);
                
            } else if (originalPageExtended && !updatedPageExtended) {
                // Thrown after updateItem has run; with rollbackFor = Exception.class the whole
                // update, including any portal change, is rolled back.
                throw new UnsupportedOperationException(
                    MessageFormat.format(CANNOT_BE_UPDATED_MESSAGE_PATTERN, "updated",
                        originalPage.getName()));
            }
        } // after persisting
    }

    /**
     * Validate extended item name.
     *
     * @param originalPage the original page
     * @param updatedPage the updated page
     * @throws ItemNotFoundException the item not found exception
     */
    private void validateExtendedItemName(Page originalPage, Page updatedPage) throws ItemNotFoundException {
        // Both flags use hasText; the second reads the delta, so a delta with a blank extended
        // item name counts as not extended and this check lets it through.
        final boolean originalPageExtended = StringUtils.hasText(originalPage.getExtendedItemName());
        final boolean updatedPageExtended = StringUtils.hasText(updatedPage.getExtendedItemName());

        // Switching case: both names present and different, e.g. "masterA" to "masterB"; both
        // master pages are loaded and the new one is inspected.
        if (originalPageExtended && updatedPageExtended
            && !originalPage.getExtendedItemName().equals(updatedPage.getExtendedItemName())) {

            // Extension switching employed, retrieve both, the original and the updated master
            // pages...
            
            final Page originalMasterPage = pageBusinessService.getItem(
                originalPage.getContextItemName(),
                originalPage.getExtendedItemName(), Boolean.TRUE);

            // A delta without a context item name falls back to the original page's context, so
            // the new master is looked up where the old one lives.
            String updatedMasterPageContextName = updatedPage.getContextItemName();
            if (!StringUtils.hasText(updatedMasterPageContextName)) {
                updatedMasterPageContextName = originalPage.getContextItemName();
            }

            final Page updatedMasterPage = pageBusinessService.getItem(
                updatedMasterPageContextName,
                updatedPage.getExtendedItemName(), Boolean.TRUE);
            
            // The page changed for the extension, check if the updated (master) page has manageable areas.
            boolean updatedManageableAreaFound = false;
            
            // Stops at the first child that is a Container marked as a manageable area; children
            // of any other type are skipped.
            for (final Item updatedItem : updatedMasterPage.getChildren()) {
                
                if (!(updatedItem instanceof Container)) {
                    continue;
                }
                
                final Container container = (Container) updatedItem;
                
                if (container.isManageableArea()) {
                    updatedManageableAreaFound = true;
                    break;
                }
            }
            
            // Rejects only when the new master has no manageable area and the old master has at
            // least one child; an old master with no children lets the switch through.
            if (!updatedManageableAreaFound && !originalMasterPage.getChildren().isEmpty()) {
                // It does not...
                throw new UnsupportedOperationException("New master page has no manageable areas.");
            }
            
            // Nothing to worry about.
            return;
        }

        // Adding an extension to a page that had none is rejected here, before anything is
        // persisted, with the "original" message.
        if (!originalPageExtended && updatedPageExtended) {
            throw new UnsupportedOperationException(
                MessageFormat.format(CANNOT_BE_UPDATED_MESSAGE_PATTERN, "original",
                    originalPage.getName()));
        }
    }

    /*
     * @see
     * com.galdalor.portal.foundation.business.process.PageBusinessProcess#deletePageItem(java.lang.
     * String, java.lang.String, java.lang.Boolean)
     */
    @Override
    public void deletePageItem(final String pPortalName, final String pPageName, final Boolean pOverrule)
        throws FoundationException {
        // The default landing page of the portal and pages used as extensions may not be deleted.

        final Portal portal = portalBusinessService.getPortal(pPortalName, false);
        // The portal is loaded first so its default landing page name can be checked before any
        // deletion.
        final String defaultLandingPageName = portal.getDefaultLandingPage();

        // pPageName must be non-null; a portal with a null default landing page never matches, so
        // this check passes.
        if (pPageName.equals(defaultLandingPageName)) {
            throw new FoundationStructureException(
                MessageFormat
                    .format(
                        "Cannot be deleted, the page {0} is used as a default landing for the portal {1}.",
                        pPageName, pPortalName));
        }

        // Refused while any page uses this one as its extension.
        if (pageBusinessService.hasExtensions(pPortalName, pPageName)) {
            throw new FoundationStructureException(
                MessageFormat
                    .format(
                        "Cannot be deleted, the page {0} is used as an extension for other pages.",
                        pPageName));
        }

        // Reached only after both guards pass.
        pageBusinessService.deleteItem(pPortalName, pPageName);
    }

    /*
     * @see
     * com.galdalor.portal.foundation.business.process.PageBusinessProcess#createPage(java.lang.String
     * , com.galdalor.portal.foundation.domain.model.Page)
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Page createPage(final String pPortalName, final Page pPage) throws FoundationException {

        // The page is persisted first; extension happens only afterwards, under the global model,
        // and only when the stored page has a non-blank extended item name.
        Page newPage = pageBusinessService.createItem(pPortalName, pPage);

        if (securityHelper.isUsingGlobalModel() 
                && StringUtils.hasText(newPage.getExtendedItemName())) {

            // The extended page replaces the created one, so callers receive the result of
            // extendPage.
            newPage = itemUtilsBusinessProcess.extendPage(newPage);
        }
        return newPage;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galdalor.portal.foundation.business.process.PageBusinessProcess#getDefaultLandingPage(
     * java.lang.String)
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Page getDefaultLandingPage(final String pContextItemName) throws ItemNotFoundException {
        // Stays null when the portal has no default landing page name, so callers must handle a
        // null return.
        Page page = null;

        final Portal portal = portalBusinessService.getPortal(pContextItemName, false);
        final String defaultLandingPageName = portal.getDefaultLandingPage();
        if (defaultLandingPageName != null) {
            // Looked up in the same context as the portal, with FALSE as the third argument.
            page = pageBusinessService.getItem(pContextItemName, defaultLandingPageName, false);
        }

        return page;
    }
}

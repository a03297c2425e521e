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
 * Implementation of {@link PageBusinessProcess}.
 *
 */
@Service("pageBusinessProcess")
public class PageBusinessProcessImpl implements PageBusinessProcess {
    /**
     * Instance of {@link com.galdalor.portal.foundation.business.service.ItemBusinessService}. Injected with qualifier
     * <code>pageBusinessService</code>. Not to be changed after injection.
     */
    private final transient ItemBusinessService<Page> pageBusinessService;
    /**
     * Instance of {@link com.galdalor.portal.foundation.business.service.PortalBusinessService}. Injected with qualifier
     * <code>portalBusinessService</code>. Not to be changed after injection.
     */
    private final transient PortalBusinessService portalBusinessService;
    /**
     * Instance of {@link com.galdalor.portal.foundation.business.process.ItemUtilsBusinessProcess}. Not to be changed
     * after injection.
     */
    @Autowired
    private ItemUtilsBusinessProcess itemUtilsBusinessProcess;

    @Autowired
    @Qualifier("securityHelper")
    private SecurityHelper securityHelper;

    /**
     * @param pPageBusinessService Instance of {@link com.galdalor.portal.foundation.business.service.ItemBusinessService}.
     *            Injected with qualifier <code>pageBusinessService</code>. Not to be changed after injection.
     * @param pPortalBusinessService Instance of {@link com.galdalor.portal.foundation.business.service.PortalBusinessService}.
     *            Injected with qualifier <code>portalBusinessService</code>. Not to be changed after injection.
     */
    @Autowired
    public PageBusinessProcessImpl(@Qualifier("pageBusinessService") final ItemBusinessService<Page> pPageBusinessService,
                                   @Qualifier("portalBusinessService") final PortalBusinessService pPortalBusinessService) {
        pageBusinessService = pPageBusinessService;
        portalBusinessService = pPortalBusinessService;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    public void updatePageItem(final String pPortalName, final String pPageName, final Page pageDelta) throws FoundationException {
        // The page is read before the update so its extended item name and children reflect the
        // state before the delta is applied; reading them afterwards would hide a change of master
        // page.
        final Page originalPage = pageBusinessService.getItem(pPortalName, pPageName, Boolean.FALSE);
        boolean originalPageExtended = false;
        String originalExtendedItemName = null;
        List<Item> originalPageChildren = null;
        // Extension state is only tracked under the global model; otherwise originalPageExtended
        // stays false and no switch branch below can run for an original extension.
        if (securityHelper.isUsingGlobalModel() && StringUtils.hasText(originalPage.getExtendedItemName())) {
            originalPageExtended = true;
            originalExtendedItemName = originalPage.getExtendedItemName();
            // Children are captured here, before the update, because switchBetweenMasterPages
            // needs the children as they hung under the old master page.
            originalPageChildren = itemUtilsBusinessProcess.getChildren(originalPage, 2);
        }

        // From here on updatedPage is the persisted result, not the delta; later checks read its
        // extended item rather than the delta's name.
        Page updatedPage = pageBusinessService.updateItem(pPortalName, pPageName, pageDelta);

        if (securityHelper.isUsingGlobalModel()) {
            boolean updatedPageExtended = false;
            String updatedExtendedItemName = null;

            // The extended item name is copied from the resolved extended item, so the name stays
            // in step with the object the update actually linked.
            if (updatedPage.getExtendedItem() != null) {
                updatedPageExtended = true;
                updatedExtendedItemName = updatedPage.getExtendedItem().getName();
                updatedPage.setExtendedItemName(updatedPage.getExtendedItem().getName());
            }

            // A null delta name means the name is unchanged, so the portal's landing page
            // reference only needs rewriting when a different non-null name was supplied.
            if (pageDelta.getName() != null && !pageDelta.getName().equals(pPageName)) {
                final Portal portal = portalBusinessService.getPortal(pPortalName, false);
                final String defaultLandingPageName = portal.getDefaultLandingPage();
                //  If the name is changed  and the page is the default landing page of the portal, update the portal default landing page
                if (pPageName.equals(defaultLandingPageName)) {
                    portal.setDefaultLandingPage(pageDelta.getName());
                    portalBusinessService.updatePortal(portal.getName(), portal);
                }
            }
            // Compared against the name read before the update, so the page is re-extended only
            // when it gained a master page or moved to a different one.
            if (StringUtils.hasText(updatedExtendedItemName)
                    && !updatedExtendedItemName.equals(originalPage.getExtendedItemName())) {
                updatedPage.setExtendedItemName(updatedExtendedItemName);
                updatedPage = itemUtilsBusinessProcess.extendPage(updatedPage);
            }

            // Change parents of children from old page to the new master page and update extended Portal and Page ids
            if (originalPageExtended && updatedPageExtended && !originalExtendedItemName.equals(updatedExtendedItemName)) {
                itemUtilsBusinessProcess.switchBetweenMasterPages(originalPageChildren, updatedPage);
            // set/remove extended portal and extended page to the page children
            } else if (!originalPageExtended && updatedPageExtended) {
                itemUtilsBusinessProcess.switchFromNormalPageToExtendingMasterPage(updatedPage);
            // set/remove extended portal and extended page to the page children
            } else if (originalPageExtended && !updatedPageExtended) {
                itemUtilsBusinessProcess.switchFromExtendingMasterPageToNormalPage(updatedPage);
            }
        }
    }

    /**
     * @throws FoundationStructureException if the page that is to be deleted is used as a landing page for a
     *             portal, or as an extension for other pages.
     */
    @Override
    public void deletePageItem(final String pPortalName, final String pPageName, final Boolean pOverrule) throws FoundationException {

        // Both checks run before deleteItem, so a refused delete leaves the page untouched.
        final Portal portal = portalBusinessService.getPortal(pPortalName, false);
        final String defaultLandingPageName = portal.getDefaultLandingPage();

        // The default landing page of the portal can not be deleted
        if (pPageName.equals(defaultLandingPageName)) {

            throw new FoundationStructureException(MessageFormat.format(
                    "Cannot be deleted, the page {0} is used as a default landing for the portal {1}.", pPageName, pPortalName));
        }



        // Deleting a page that other pages extend would leave those pages without their master
        // page.
        if (pageBusinessService.hasExtensions(pPortalName, pPageName)) {
            // A page that is used as an extension for other pages can not be deleted
            throw new FoundationStructureException(MessageFormat.format(
                    "Cannot be deleted, the page {0} is used as an extension for other pages.", pPageName));

        }
        pageBusinessService.deleteItem(pPortalName,pPageName);
    }


    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    public Page createPage(String pPortalName, Page pPage) throws FoundationException {
        Page newPage = pageBusinessService.createItem(pPortalName, pPage);
        // Only pages created with a non-blank extended item name under the global model are
        // extended; any other page is returned as createItem produced it.
        if (securityHelper.isUsingGlobalModel() && StringUtils.hasText(newPage.getExtendedItemName())) {
            newPage = itemUtilsBusinessProcess.extendPage(newPage);
        }
        return newPage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Page getDefaultLandingPage(final String pContextItemName) throws ItemNotFoundException {
        Page page = null;
        final Portal portal = portalBusinessService.getPortal(pContextItemName, false);
        final String defaultLandingPageName = portal.getDefaultLandingPage();
        // A portal with no default landing page yields null rather than an exception from the page
        // lookup.
        if (defaultLandingPageName != null) {
            page = pageBusinessService.getItem(pContextItemName, defaultLandingPageName, false);
        }
        return page;
    }
}

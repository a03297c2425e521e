package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;

/**
 * Page operations of the portal manager: master pages, extensions and targeting pages.
 */
public interface CustomPageBusinessProcess {

    /**
     * Makes every page that extends the given page extend the new extended page instead.
     */
    void swapExtensions(String pPortalName, String pPageName, Page pNewExtendedItem) throws FoundationException;

    /**
     * Resets a regular page to the state of its master page.
     */
    void resetRegularPageToDefault(String pPortalName, String pPageName) throws FoundationException;

    /**
     * Converts a page into a targeting page, using the given container.
     */
    void convertToTargetingPage(String pPortalName, String pPageName, String pContainerName)
            throws FoundationException;

    /**
     * Converts a targeting page back into a regular page.
     */
    void convertToRegularPage(String pPortalName, String pPageName, String pContainerName)
            throws FoundationException;

    /**
     * Deletes a master page with the links that refer to it.
     */
    void deleteMasterPage(String portalName, String pageName) throws FoundationException;

    /**
     * Creates a master page and its link.
     *
     * @return the link of the new master page
     */
    Link createMasterPage(String portalName, Page masterPage) throws FoundationException;

    /**
     * Updates a master page.
     */
    void updateMasterPage(String portalName, String pageName, Page masterPage) throws FoundationException;
}

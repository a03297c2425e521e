package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Page;

/**
 * Page operations; update and delete take the portal id and the item id separately.
 */
public interface PageBusinessProcess {

    /**
     * Updating returns nothing, so callers must read the page again to see the stored result.
     */
    void updatePageItem(final String p_portalId, final String p_itemId, final Page p_page)
        throws FoundationException;

    /**
     * The Boolean cascade flag is boxed, so a null value is possible.
     */
    void deletePageItem(final String p_portalId, final String p_itemId, final Boolean p_cascade)
        throws FoundationException;

    /**
     * Creates a page in the portal and returns the created page.
     */
    Page createPage(final String portalId, final Page p_page)
        throws FoundationException;

    /**
     * Find a page by portalid an itemid. Set the landingpage in the returned,
     * jaxb representation.
     * 
     * @param portalId
     *            in which the pages should be searched.
     * @return the jaxbPage with landing page id set.
     * @throws ItemNotFoundException
     *             if something goes wrong finding the pages in the portalId
     */
    Page getDefaultLandingPage(final String portalId)
        throws ItemNotFoundException;
}

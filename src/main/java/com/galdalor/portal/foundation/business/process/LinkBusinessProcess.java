package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Link;

import java.util.List;

/**
 * Link operations covering deletion and the lookup of default landing links.
 */
public interface LinkBusinessProcess {
    /**
     * Delete link item from container, reference within another link and set
     * significantly that all referenced pages to this container are not default
     * landing pages anymore in a portal.
     * 
     * @param p_itemId
     *            link id to delete
     * @throws FoundationException
     *             if an error occurred while deleting link.
     */
    void deleteLinkItem(final String p_portalId, final String p_itemId, final Boolean p_cascade)
        throws FoundationException;

    /**
     * @param portalId
     * @return getter for default landing links in a given parent.
     * @throws ItemNotFoundException
     */
    List<Link> getDefaultLandingLinks(final String portalId)
        throws ItemNotFoundException;

}

package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.security.Right;

import java.util.List;

import org.springframework.security.acls.model.Sid;

/**
 * Link operations of the portal manager, which keep the rights of links and of the items they refer to in step.
 */
public interface CustomLinkBusinessProcess {

    /**
     * Updates the rights of a link and of the item it refers to.
     */
    void updateRightsForLinkAndReference(String pPortalName, String pLinkName, List<Right<? extends Sid>> rights)
            throws FoundationException;

    /**
     * Updates the rights of the items that the child links of a link refer to.
     */
    void updateRightsForChildLinkReferences(String pPortalName, String pLinkName) throws FoundationException;

    /**
     * Gives the item that a link refers to the rights of the link.
     */
    void updateRightsForReference(String pPortalName, String pLinkName) throws FoundationException;

    /**
     * Updates the rights of the master page links of a portal.
     */
    void updateRightsForMasterPageLinks(String portalName, List<Right<? extends Sid>> rights)
            throws FoundationException;

    /**
     * Updates a link.
     *
     * @return the updated link
     */
    Link updateLink(String pPortalName, String pLinkName, Link pLink) throws FoundationException;

    /**
     * Deletes a link.
     *
     * @param overrule true to delete also when the link is still referred to
     */
    void deleteLink(String pPortalName, String pLinkName, boolean overrule) throws FoundationException;

    /**
     * Duplicates a link with the page it refers to.
     *
     * @return the duplicate
     */
    Link duplicateLink(String pPortalName, String pLinkName) throws FoundationException, ItemNotFoundException;

    /**
     * Gets a page of the links with the given uuids.
     */
    List<Link> searchLinks(List<String> linksUUID, Integer pOffset, Integer pLinkSize) throws ItemNotFoundException;
}

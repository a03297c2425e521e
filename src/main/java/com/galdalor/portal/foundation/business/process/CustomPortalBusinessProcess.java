package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.security.Right;

import java.util.List;

import org.springframework.security.acls.model.Sid;

/**
 * Portal operations of the portal manager.
 */
public interface CustomPortalBusinessProcess {

    /**
     * Gets an item of a portal, transformed.
     */
    Item getItem(String portalName, String itemName) throws ItemNotFoundException;

    /**
     * Gets a container of a portal.
     */
    BaseContainer getContainer(String portalName, String itemName) throws ItemNotFoundException;

    /**
     * Updates the rights of a portal and of its master page links.
     */
    void updateRightsForPortal(String portalName, List<Right<? extends Sid>> rights) throws FoundationException;

    /**
     * Duplicates a portal, with its content, under a new name.
     *
     * @param original the name of the portal to duplicate
     * @param target the name of the new portal
     */
    void duplicatePortal(String original, String target) throws FoundationException;
}

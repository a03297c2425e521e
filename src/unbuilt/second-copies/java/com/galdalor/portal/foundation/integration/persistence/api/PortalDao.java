package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.ItemProperty;
import com.galdalor.portal.foundation.domain.model.Portal;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Portal Data Access Object
 */
public interface PortalDao extends ItemDao<Portal> {

    /**
     * Gets a portal by its name
     *
     * @param portalName the name of the portal
     * @return a portal
     */
    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('SYS2SYS')")
    Portal getByName(String portalName) throws ItemNotFoundException;

    /**
     * Updates all the parts of the foundation which have the same context item
     * name as the old one
     *
     * @param oldContextItemName the old portal name
     * @param newContextItemName the portal name
     * @throws ItemLockedException
     */
    void cascadedUpdateContextItemName(String oldContextItemName, String newContextItemName) throws ItemLockedException;

    /**
     * Deletes a Portal and all dependencies
     *
     * @param portal The portal to delete
     * @throws ItemLockedException
     * @throws ItemNotFoundException
     */
    @PreAuthorize("hasPermission(#portal, delete) OR hasRole('SYS2SYS')")
    void deleteContext(Portal portal) throws ItemLockedException, ItemNotFoundException;

    /**
     * Loads the definition of a property of the given context item.
     *
     * @param contextItemName
     * @param propertyName
     * @return the property definition
     */
    ItemProperty getPropertyDefinition(final String contextItemName, final String propertyName)
            throws ItemNotFoundException;

    /**
     * Unlocks the portal with the given name.
     *
     * @param name
     */
    @PreAuthorize("hasRole('SYS2SYS')")
    void unlockPortal(String name);

}

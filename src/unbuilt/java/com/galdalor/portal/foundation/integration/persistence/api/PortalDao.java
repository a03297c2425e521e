/*
 * Adds portal-level operations to ItemDao. These are lookup by portal name, a rename that cascades
 * to the items and pages the portal owns, deletion of the whole portal context, property
 * definition lookup, and unlocking, which only callers with role_sys2sys may run.
 */
package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.model.Portal;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PreAuthorize;

public interface PortalDao extends ItemDao<Portal> {

    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('role_sys2sys')")
    Portal getByName(String name) throws ItemNotFoundException;

    /**
     * Update all the Item's dependencies name.
     * 1 - Items (and their properties) ownership
     * 2 - Pages ownership
     * 3 - Pages name
     *
     * @param oldName item old name
     * @param newName item new name
     */
    void cascadedUpdateContextItemName(String oldName, String newName) throws ItemLockedException;

    /**
     * #pPortal is resolved by parameter name, so the argument must keep that name for the delete
     * permission check to see the portal.
     */
    @PreAuthorize("hasPermission(#pPortal, delete) OR hasRole('role_sys2sys')")
    void deleteContext(Portal pPortal) throws ItemLockedException, ItemNotFoundException;
    
    PropertyDefinition getPropertyDefinition(String itemName, String propertyName) throws ItemNotFoundException;

    @PreAuthorize("hasRole('role_sys2sys')")
    void unlockPortal(final String portalName);
}

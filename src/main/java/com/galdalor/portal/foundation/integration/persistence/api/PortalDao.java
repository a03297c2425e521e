package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.model.Portal;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * <pre>
 * Interface defining specific CRUD operations for the Portal entity.
 * Specific logic required to support Context entities
 * </pre>
 *
 */

public interface PortalDao extends ItemDao<Portal> {
       
    /**
     * <pre>
     * Getting the Portal entity by the Portal Name.  
     * </pre>
     *
     * @return Portal entity for the specific contextItemName
     * @param pPortalName the context item name
     * @throws ItemNotFoundException
     *             thrown if no unique or existing Item can be found.
     */
    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('ROLE_SYS2SYS')")
    Portal getByName(String pPortalName) throws ItemNotFoundException;
    
    /**
     * <pre>
     * Updates the contextItemName of the referring contextitems.
     * Cascades this change over all contextItemNames properties in JSON objects.
     * Note: The contextItemName is NOT a Java-identifier
     * </pre>
     *
     * @param pOldcontextItemName the old context item name
     * @param pNewcontextItemName the new context item name
     * @throws ItemLockedException
     *             thrown when item is currently updated by another user
     */
    void cascadedUpdateContextItemName(final String pOldcontextItemName, 
            final String pNewcontextItemName) throws ItemLockedException;

    /**
     * <pre>
     * Delete Context and removes all Context specific definitions
     * </pre>
     *
     * @param pContextItem to be removed
     * @throws ItemLockedException
     *             thrown when item is currently updated by another user
     * @throws ItemNotFoundException
     *             thrown if no unique or existing Item can be found.
     */
    @PreAuthorize("hasPermission(#pPortal, delete) OR hasRole('ROLE_SYS2SYS')")
    void deleteContext(final Portal pContextItem)
            throws ItemLockedException, ItemNotFoundException;
    
    /**
     * <pre>
     * Get the Property definition. Will return the property linked to this context if available, else siteProperty, else portalProperty.
     * </pre>
     *
     * @param pPortalName the portal name.
     * @param pPropertyName the property name.
     * @return Portal property
     * @throws ItemNotFoundException
     *             thrown if no unique or existing Item can be found.
     */
    PropertyDefinition getPropertyDefinition(final String pPortalName, final String pPropertyName) throws
            ItemNotFoundException;
    
    /**
     * <pre>
     * Unlock the given portal locked by user, lock timeout is ignored
     * </pre>
     *
     * @param pItemName
     *            The item name. Do not use id!
     */
    @PreAuthorize("hasRole('ROLE_SYS2SYS')")
    void unlockPortal(final String pItemName);
}

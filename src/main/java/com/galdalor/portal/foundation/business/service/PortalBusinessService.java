package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SpecialPageType;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItem;
import com.galdalor.portal.foundation.security.Right;

import java.util.List;

import org.springframework.security.acls.model.Sid;

/**
 * Interface for the PortalService. It exposes an interface to allow all portal
 * operations.
 */
public interface PortalBusinessService {
    
    /**
     * Creates a portal using the supplied one, which can be partially filled.
     * 
     * @param portal
     * @return created portal
     * @throws FoundationException 
     */
    Portal createPortal(Portal portal) throws FoundationException;
    
    /**
     * Gets a portal by UUID
     * @param uuid The portal UUID.
     * @param transform Indicates if we require transformed portal model (returns composite or user-specific portal).
     * @return Portal.
     * @throws ItemNotFoundException if portal is not found (either not created or user has not access).
     */
    Portal getItemByUuid(final String uuid, final boolean transform) throws ItemNotFoundException;
    
    /**
     * Retrieves a portal.
     * 
     * @param portalName the portal name
     * @param transform indicates if we require a transformed portal model (returns composite or user-specific portal)
     * @return the portal
     * @throws ItemNotFoundException if not found or insufficient rights
     */
    Portal getPortal(String portalName, boolean transform) throws ItemNotFoundException;
    
    /**
     * Retrieves a portal - without widgets build out of composite constructions.
     * The only transformation we do is user transformation, which returns user-specific portal.
     * 
     * @return the portal
     * @throws ItemNotFoundException if not found due to insufficient rights
     */
    Portal getUntransformedPortal(String portalName) throws ItemNotFoundException;
    
    /**
     * Deletes a portal.
     * 
     * @param portalName the portal name
     * @throws ItemNotFoundException if not found due to insufficient rights
     * @throws FoundationException 
     */
    void deletePortal(String portalName) throws FoundationException;
    
    /**
     * Retrieves portals. It is filterable and sortable.
     * 
     * @param sorter the sorter for retrieving
     * @param filter the filter for retrieving
     * @return the portals
     * @throws ItemNotFoundException if not found
     */
    List<Portal> getPortals(Sorter sorter, Filter filter) throws ItemNotFoundException;
    
    /**
     * Updates a portal.
     * 
     * @param portalName the portal name
     * @param portal the updated version
     * @return the updated portal
     * @throws FoundationException 
     */
    Portal updatePortal(String portalName, Portal portal) throws FoundationException;
    
    /**
     * Updates multiple portals.
     * 
     * @param portals the portals
     * @throws FoundationException 
     */
    void updatePortals(List<Portal> portals) throws FoundationException;
    
    /**
     * Retrieves the rights for a portal.
     * 
     * @param itemName the portal name
     * @return the rights for the portal
     * @throws ItemNotFoundException if not found or insufficient rights
     */
    List<Right<? extends Sid>> getRightsForItem(String itemName) throws ItemNotFoundException;
    
    /**
     * Updates the rights for a portal.
     * 
     * @param portalName the portal name
     * @param rights the portal rights
     * @throws ItemNotFoundException if not found or insufficient rights
     */
    void updateRightsForPortal(String portalName, List<Right<? extends Sid>> rights) throws ItemNotFoundException;
    
    /**
     * Publishes a portal.
     *
     * @param portalName the portal to publish
     * @param res the publish result item
     */
    void publish(Portal portalName, PublishResultItem res);
    
    /**
     * Clears publishing rights on all definitions in all portals that are locked to the supplied one.
     *
     * @param portal the portal
     * @param result the publish result item
     * @throws ItemLockedException 
     */
    void unpublish(Portal portal, PublishResultItem result) throws ItemNotFoundException, ItemLockedException;
    
    /**
     * Retrieves a special page&#39;s URL.
     *
     * <p>
     * If there is no special page of the specified type, <code>null</code> is returned.
     * </p>
     *
     * @param portalName the portal name of the special page (may be <code>null</code> if there is 1 portal in the
     *        entire model in which case this will be the one used)
     * @param specialPageType the special page&#39;s type
     * @return the page link or <code>null</code> if there is no such special page
     * @throws ItemNotFoundException if not found
     */
    String getSpecialPageUri(String portalName, SpecialPageType specialPageType) throws ItemNotFoundException;
    
}

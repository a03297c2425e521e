package com.galdalor.portal.foundation.business.service.extension;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.registry.RegistryElement;
import com.galdalor.portal.foundation.domain.conceptual.Item;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Abstract handler for updating, storing and managing Item objects.
 *
 * @param <T> The Item type managed by this specific handler
 */
public interface ItemHandler<T extends Item> extends RegistryElement<String> {
    
    /**
     * Creates an <code>Item</code>
     *
     * @param contextName The name of the context
     * @param baseNew The Item to be stored
     * @throws FoundationException
     */
    void create(String contextName, T baseNew) throws FoundationException;

    /**
     * Adds the given pChild to the given pParent in the correct order.
     *
     * @param pChild The child to add to the parent
     * @param pParent The parent where the child will be added to
     * @throws FoundationStructureException if the orderIndex is out of bounds
     */
    @PreAuthorize("hasPermission(#pParent, create) OR hasRole('role_sys2sys')")
    void addChild(T pChild, Item pParent) throws FoundationStructureException;
    
    /**
     * Updates an Item.
     *
     * @param originalItem The Item to be updated
     * @param newItem the new object which contains new properties.
     * @return the updated Item
     * @throws FoundationException
     */
    @PreAuthorize("hasPermission(#originalItem, write) OR hasRole('role_sys2sys')")
    T update(T originalItem, T newItem) throws FoundationException;

    /**
     * Removes an Item from store, forever.
     *
     * @param pItem The Item to be removed
     * @throws ItemNotFoundException if Item to be deleted cannot be found
     * @throws ItemLockedException
     */
    @PreAuthorize("hasPermission(#pItem, delete) OR hasRole('role_sys2sys')")
    void hardDelete(T pItem) throws ItemNotFoundException, ItemLockedException;
    
    /**
     * Updates the last modified date of pItem to the current time.
     * 
     * @param pItem The Item we want to update the lastModifiedDate field
     */
    @PreAuthorize("hasPermission(#pItem, write) OR hasAnyRole('role_admin', 'role_sys2sys')")
    void updateLastModified(T pItem);
    
    /**
     * Checks to see if the Item has a templateUuid.  If it does not, but it does have a templateName
         * we lookup the template via its name.
     * 
     * @param pItem The item to check for template
     */
    void validateAndSetTemplate(Item pItem) throws FoundationStructureException;
    /**
     * Set the default value for manageable properties. If the Item does not have any default value defined explicitly, the value defined by it's parent will be used.
     *
     * @param item to set it's properties manageable property.
     */
    void setDefaultValueForManageable(Item item);
    /**
     * Validates orderIndex property of the item.
     * 
     * @param item which is to be Validated.
     */
    void validateOrderProperty(T item);
}

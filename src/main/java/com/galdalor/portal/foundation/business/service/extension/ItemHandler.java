package com.galdalor.portal.foundation.business.service.extension;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.registry.RegistryElement;
import com.galdalor.portal.foundation.domain.conceptual.Item;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * The ItemHandler has operations that are specific per item.
 * The MSM, Cache and DataProcessors control the flow, while the ItemHandler knows how to validate items,
 * to which other items that an item may be related, how to traverse relations and how to alter item state.
 * 
 */
public interface ItemHandler<T extends Item> extends RegistryElement<String> {
    
    /**
     * Contains all actions which must be performed upon the creation of an item.
     *
     * @param name the name of the item to create
     * @param item the item which should be created
     * @throws FoundationException if the item cannot be created
     */
    void create(String name, T item) throws FoundationException;
    
    /**
     * Contains all actions which must be performed upon the creation or import of an item to install or delete this item
     * with the parent.
     * 
     * @param pParent
     * @param toChild
     * @throws FoundationStructureException If the {@code pParent} item or the {@code toChild} item is invalid
     */
    @PreAuthorize("hasPermission(#pParent, create) OR hasRole('ROLE_SYS2SYS')")
    void addChild(T pParent, Item toChild) throws FoundationStructureException;
    
    /**
     * Contains all actions which must be performed upon the update of an item.
     * 
     * @param originalItem the item which is to be updated
     * @param updatedItem the updated instance
     * @return the updated item
     * @throws FoundationException if the update failed
     */
    @PreAuthorize("hasPermission(#originalItem, write) OR hasRole('ROLE_SYS2SYS')")
    T update(T originalItem, T updatedItem) throws FoundationException;
    
    /**
     * Contains all actions which must be performed upon the deletion of an item. An item can be deleted only if it has
     * no unlocked children.
     * 
     * @param pItem
     *            the item to delete
     * @throws ItemLockedException if the item is locked (is being edited in the same context)
     */
    @PreAuthorize("hasPermission(#pItem, delete) OR hasRole('ROLE_SYS2SYS')")
    void hardDelete(T pItem) throws ItemNotFoundException, ItemLockedException;
    
    /**
     * Called before removing user from groups or groups from user. Updates lastModificationDate and
     * concurrencyResolution fields.
     * 
     * @param pItem the object to be updated
     */
    @PreAuthorize("hasPermission(#pItem, write) OR hasAnyRole('ROLE_ADMIN', 'ROLE_SYS2SYS')")
    void updateLastModified(T pItem);
    
    /**
     * Validates and sets template to pItem.
     *
     * @param pItem not null
     * @throws FoundationStructureException if the template does not exists
     */
    void validateAndSetTemplate(Item pItem) throws FoundationStructureException;
    
    /**
     * Called before every persistence operation.
     * Sets all default values when needed.
     * 
     * @param item Not null
     */
    void setDefaultValueForManageable(Item item);
    
    /**
     * Validates the ListToManage Order.
     * 
     * @param pItem the item to validate
     */
    void validateOrderProperty(T pItem);
    
}

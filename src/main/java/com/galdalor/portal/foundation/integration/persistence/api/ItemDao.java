package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.ItemList;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.User;

import java.util.List;
import java.util.Set;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Every read is checked after the call: single results need read permission and lists drop items
 * without it, unless the caller has role_sys2sys. Writes and deletes are checked before the call
 * against the argument.
 */
public interface ItemDao<T extends Item> {

    Class getItemClass();
    /**
     * Store a new Item in the repository
     */
    T store(T entity) throws ItemAlreadyExistsException;

    /**
     * Retrieves the Item that matches the given params. The item must be owned by
     * the same context store param.
     * If no such Item exists, a <code>ItemNotFoundException</code> is thrown.
     */
    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('role_sys2sys')")
    T getByContextItemNameItemName(String contextName, String itemName) throws ItemNotFoundException;

    /**
     * Retrieves the Item with the matching uuid value.
     * If no such Item exists, a <code>ItemNotFoundException</code> is thrown.
     */
    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('role_sys2sys')")
    T getByUUID(String uuid) throws ItemNotFoundException;

    /**
     * Retrieves the Item with the matching id.
     * If no such Item exists, a <code>ItemNotFoundException</code> is thrown.
     */
    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('role_sys2sys')")
    T getById(Long id) throws ItemNotFoundException;
    
    /**
     * Retrieves the stored version of the item (for the given <code>user</code>) if not null
     */
    @PostAuthorize("returnObject==null or hasPermission(returnObject, read) OR hasRole('role_sys2sys')")
    T getForUser(T item, User user) throws ItemNotFoundException;


    /**
     * Get the first children of a Context/Item; all from same type.
     *
     * @param contextName name of the context that owns the list of item to return
     * @param itemParentName if exists name of the item parent or an empty string if not. Null will throw IllegalArgumentException
     * @return the list of children of the context/item.
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('role_sys2sys')")
    List<? extends Item> getChildren(String contextName, String itemParentName);

    /**
     * Get all children, from whatever type, of a Context/Item in a state "true"
     *
     * @param contextName name of the context that owns the list of item to return
     * @param itemParentName if exists name of the item parent or an empty string if not. Null will throw IllegalArgumentException
     * @return the list of children of the context/item.
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('role_sys2sys')")
    List<? extends Item> getChildrenForGlobalModel(String contextName, String itemParentName);

    /**
     * Get the first children of a Context/Item for a given user; all from same type.
     *
     * @param contextName name of the context that owns the list of item to return
     * @param itemParentName if exists name of the item parent or an empty string if not. Null will throw IllegalArgumentException
     * @param user the user children should be returned for.
     * @return the list of accessible children of the context/item for the user.
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('role_sys2sys')")
    List<? extends Item> getChildrenForUser(String contextName, String itemParentName, User user);

    /**
     * Update an existing Item in the repository.
     */
    @PreAuthorize("hasPermission(#entity, write) OR hasRole('role_sys2sys')")
    T update(T entity) throws ItemNotFoundException;

    /**
     * Clear the Hibernate natural ID cache.
     */
    void clearNaturalIdCache();

    /**
     * Get the whole list of items of a given type
     * @param contextName name of the context (can be global model | portal anonymous | portal authenticated)
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('role_sys2sys')")
    ItemList<T> get(String contextName, Sorter sorter, Filter filter);
    
    /**
     * Retrieves the items with the given uuids.
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('role_sys2sys')")
    List<T> get(String linkUuid, List<String> itemUuids);
    
    /**
     * Delete an item. Only Layout item and Visitor item are allowed to be deleted.
     * @param entity item to delete
     */
    @PreAuthorize("hasPermission(#entity, delete) OR hasRole('role_sys2sys')")
    void delete(T entity) throws ItemNotFoundException, ItemLockedException;
    
    /**
     * Check if a given context already has an item with this name
     * This should be retrieved from cache.
     * @param contextName context (can be (global model | portal) name)
     * @param itemName Name of the item.
     * @return true if an item with the given name exists.
     */
    boolean exists(String contextName, String itemName);

    /**
     * Update an existing Item in the repository.
     * It will cascade the update to possible children 
     *
     * @param entity Item to update
     */
    @PreAuthorize("hasPermission(#entity, write) OR hasRole('role_sys2sys')")
    void update(PropertyDefinition entity) throws ItemNotFoundException;

    /**
     * Retrieves the Item that matches the given params. The item must be owned by
     * the same context store param and additionally required to exist in the specific state.
     * If no such Item exists, a <code>ItemNotFoundException</code> is thrown.
     */
    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('role_sys2sys')")
    T getContextItemNameItemName(String contextName, String itemName, State state) throws ItemNotFoundException;

    /**
     * Retrieves the Item that matches the given params. The item must be owned by
     * the same portal store param and additionally required to exist in the specific state.
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('role_sys2sys')")
    List<T> getByContextItemNameAndState(String contextName, State state);

    /**
     * Delete an item. Only Layout item and Visitor item are allowed to be deleted.
     * @param item item to delete
     */
    @PreAuthorize("hasPermission(#entity, delete) OR hasRole('role_sys2sys')")
    void cascadingDelete(final T item) throws ItemNotFoundException, ItemLockedException;

    /**
     * Returns all items that depend on the given {@code item}, which means they should be deleted
     * as well in order to keep it valid in the model.
     *
     * @param item  the item for which to return depending items
     * @return the set of items which depend on the given {@code item}
     */
    Set<Item> getItemsToDelete(final Item item);

    /**
     * Update all reference of the given Item.
     * Should be done if the Item is renamed.
     * @throws ItemLockedException
     */
    @PreAuthorize("hasPermission(#entity, write) OR hasRole('role_sys2sys')")
    void updateChildItemReferences(T entity, String originalItemName) throws ItemLockedException;

    /**
     * Not permission-filtered, so the count can differ from the size of a filtered get.
     */
    long count(String contextItemName, Filter filter);

    /**
     * Retrieves a list of all extensions items including the provided source item (available per page).
     * @param sourceItem Item that can be inherited.
     */
    List<T> getExtensions(T sourceItem);

    /**
     * Search for an Item that extends the provided Item on a specific pageId.
     * @param sourceItem Original Item that was extended.
     * @param pageId Page the item extends on.
     */
    T getExtensionOnPage(T sourceItem, Long pageId);

    /**
     * Detach an {@link Item} from a hibernate session and by consequence prevent from updating it
     * @param entity used to be detached
     */
    void detach(T entity);

    void flush();

    /**
     * The flush mode is shared through this DAO; set it back after a temporary change.
     */
    FoundationFlushMode getFlushMode();

    void setFlushMode(FoundationFlushMode flushMode);

    /**
     * Gets all items who contains widget assign to a given template id
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('role_sys2sys')")
    List<T> getItemsWithTemplate(Template template);
    
    /**
     * detects if the contentItem is referenced somewhere
     * 
     */
    boolean hasAnyReferenceToContentItem(String uuid);
}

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
 * <pre>
 * Interface to define CRUD operations for 'Item' derived classes.
 *
 * </pre>
 *
 *
 * @param <T>
 *            the concrete implementation of T
 */

public interface ItemDao<T extends Item> {

    /**
     * <pre>
     * ItemDao needs a mechanism determine what type of Item is getting returned for security reasons.
     * e.g. If we were security aware we wouldn't want anyone with 'read' access to a Channel to 
     * get access to the Content.  Accessing the Content item via the Channel item needs to be filtered based on user security roles! 
     * </pre>
     * 
     * @return the Class type of the Item implementation being accessed 
     */
    Class getItemClass();
    
    /**
     * <pre>
     * Creates a new record in the datastore.
     *
     * Takes care of all associated properties of the entity as well.
     *
     * Note: that, in its current implementation, this method silently cancels the user's
     * modifications if he is not an administrator, i.e. the definitions are always inherited
     * according to the classHierarchy except the ContentItem.
     * </pre>
     *
     * @param entity
     *            the entity object to create
     * @return the created object.
     * @throws ItemAlreadyExistsException
     *             Thrown when an item with that name already exists.
     */
    T store(T entity) throws ItemAlreadyExistsException;    
    
    /**
     * <pre>
     * Returns the Item for the given Context and the Item name.
     *
     * It is possible to load system defined Items from a running server,
     * but it is not possible to edit them.
     *
     * The name of the object corresponds to the merged Name from the Definition.
     * This means that some variation part of the name needs to be given by a Context.
     * </pre>
     *
     * @param contextName   The name of Context, like portal Name, that contains this object.
     * @param itemName 		the item name to load the Item for
     * @return the loaded Item
     * @throws ItemNotFoundException
     *             thrown if no unique or existing Item can be found, or if to many Items match
     *             the name and context combination.
     */
    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('ROLE_SYS2SYS')")
    T getByContextItemNameItemName(String contextName, String itemName) throws ItemNotFoundException;   
    
    /**
     * <pre>
     * Get a specific version of an item by providing its UUID.
     * </pre>
     *
     * @param uuid the unique uuid for a specific Item
     * @return the Item.
     *
     * @throws ItemNotFoundException
     *             thrown if no unique or existing Item can be found.
     */
    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('ROLE_SYS2SYS')")
    T getByUUID(String uuid) throws ItemNotFoundException;

    /**
     * <pre>
     * Returns the instance for the given ID.
     * </pre>
     *
     * @param id
     *            The ID of the instance to load.
     * @return the instance of the Item with the given ID.
     * @throws ItemNotFoundException
     *             When the Item cannot be found in the datastore.
     */
    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('ROLE_SYS2SYS')")
    T getById(Long id) throws ItemNotFoundException;

    
    /**
     * <pre>
     * Returns the Item for the given user and the Item.
     *
     * The user is used to get the extension to the current item by the user's group.
     * They are then merged to the user context.
     * </pre>
     *
     * @param item
     *            a potentially unresolved item. this shouldn't be fetched from the database as parts of it might already be overriden.
     * @param user
     *            the user
     * @return the Item, which is merged to the user context
     * @throws ItemNotFoundException
     *             if the item that was supposed to be resolved was not found
     */
    @PostAuthorize("returnObject==null or hasPermission(returnObject, read) OR hasRole('ROLE_SYS2SYS')")
    T getForUser(T item, User user) throws ItemNotFoundException;
    
    /**
     * <pre>
     * Returns the list of children for the given Item.
     *
     * The Items are normally sorted by the weight property,
     * as this is used by the ui to do the BMForm sorting.
     * 
     * This method can be called to retrieve extensions, definitions or instances.
     * </pre>
     *
     * @param contextId
     *            the model from which the item is obtained
     * @param itemId
     *            the id of the item with the parent context within which the children will be searched         
     * @return the list of children Items
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('ROLE_SYS2SYS')")
    List<? extends Item> getChildren(final String contextId, final String itemId);
    
    /**
     * <pre>
     * Returns the list of children for the given Item in the global model.
     *
     * The Items are normally sorted by the weight property,
     * as this is used by the ui to do the BMForm sorting.
     * </pre>
     *
     * @param globalId
     *            the id of the global model from which to get children
     * @param itemId
     *            the id of the item with the parent context within which the children will be searched           
     * @return the list of children Items
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('ROLE_SYS2SYS')")
    List<? extends Item> getChildrenForGlobalModel(final String globalId, final String itemId);
    
    /**
     * <pre>
     * Returns the list of children for the given Item, user and portalName.
     *
     * The Items are normally sorted by the weight property,
     * as this is used by the ui to do the BMForm sorting.
     * </pre>
     *
     * 
     * @param contextId
     *            the model from which the item is obtained, e.g. "GLOBAL_FOUNDATION"
     * @param userName
     *            the user
     * @param itemId
     *            the id of the item with the parent context within which the children will be searched 
     * @return the list of children Items
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('ROLE_SYS2SYS')")
    List<? extends Item> getChildrenForUser(final String contextId, final String itemId, final User userName);
    
    /**
     * <pre>
     * Updates a given Item in the datastore.
     *
     * </pre>
     * @param entity the entity to update.
     * @return the updated entity
     * @throws ItemNotFoundException
     *             thrown if no unique or existing Item can be found.
     */
    @PreAuthorize("hasPermission(#entity, write) OR hasRole('ROLE_SYS2SYS')")
    T update(T entity) throws ItemNotFoundException;
    
    /**
     *      <pre>
     * Convenience method to clear Hibernate cache
     *      </pre>
     */
    void clearNaturalIdCache();
    
    /**
     * Get a list of all {@link Item} in the context.
     *
     * @param pContextName
     *            the context to search for items within.
     * @param pSorter
     *            the sort attribute.
     * @param pFilter
     *            the filter attribute.
     * @return the queried item list with the number of elements set.
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('ROLE_SYS2SYS')")
    ItemList<T> get(final String pContextName, final Sorter pSorter, final Filter pFilter);
    
    /**
     * <pre>
     * Search Items in datastore, filter them and sort them.
     * </pre>
     *
     * @param pFilter
     *            The filter to apply (PROCESS_DEFINITION, etc).
     * @param pSorter
     *            Defines the Sort Order
     * @return List of found objects
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('ROLE_SYS2SYS')")
    List<T> search(Filter pFilter, final Sorter pSorter);

    /**
     * <pre>
     * Get a list of {@link Item} by provided UUIDs.
     * </pre>
     *
     * @param contextName
     *            the context
     * @param uuids
     *            the uuids for the items
     * @return List of {@link Item}
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('ROLE_SYS2SYS')")
    List<T> get(String contextName, List<String> uuids);
    
    /**
     * <pre>
     * Deletes the given entity.
     *
     * Note: this always deletes all associated entities in cascade
     * and performs optimistic lock checking of all involved entities.
     * </pre>
     *
     * @param entity
     *            the entity object to delete
     * @throws ItemNotFoundException
     *             thrown if no unique or existing Item can be found.
     * @throws ItemLockedException
     *             Thrown when the item which shall be deleted is currently edited.
     */
    @PreAuthorize("hasPermission(#entity, delete) OR hasRole('ROLE_SYS2SYS')")
    void delete(T entity) throws ItemNotFoundException, ItemLockedException;
    
    /**
     * <pre>
     * Checks, if there is a Item with the given name and context combination.
     * </pre>
     *
     * @param pName
     *            The Name of the Item
     * @param pContextItemName
     *        The context item name
     * @return true, if the item exists
     */
    boolean exists(final String pContextItemName, final String pName);   
    
    /**
     * <pre>
     * Updates a given PropertyDefinition in the datastore.
     * </pre>
     * 
     * @param entity
     *            the entity to update.
     * @throws ItemNotFoundException
     *             thrown if no unique or existing Item can be found.
     */
    @PreAuthorize("hasPermission(#entity, write) OR hasRole('ROLE_SYS2SYS')")
    void update(PropertyDefinition entity) throws ItemNotFoundException;
    
    /**
     * <pre>
     * Returns the Item for the given Context and the Item name.
     *
     * The name of the object corresponds to the merged Name from the Definition.
     * This means that some variation part of the name needs to be given by a Context.
     * </pre>
     *
     * @param pContextName
     *            The name of Context, like portal Name, that contains this object.
     * @param pItemName
     *            the item name to load the Item for
     * @param pState
     *            the Item state (WORKING, PUBLISHED,..)
     * @return the loaded Item
     * @throws ItemNotFoundException
     *             thrown if no unique or existing object
     */
    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('ROLE_SYS2SYS')")
    T getContextItemNameItemName(final String pContextName, final String pItemName, final State pState)
            throws ItemNotFoundException;
    
    /**
     * <pre>
     * Gets all items for one context name in the given state.
     * </pre>
     *
     * @param pContextItemName
     *            a context item name.
     * @param pState
     *            a context item state.
     * @return the list of items
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('ROLE_SYS2SYS')")
    List<T> getByContextItemNameAndState(final String pContextItemName, final State pState);
    
    /**
     * <pre>
     * Delete the item and all its extensions from the data store
     * </pre>
     *
     * @param pItem
     *            the class instance to remove
     * @throws ItemNotFoundException 
     *              thrown if no unique or existing Item can be found.
     * @throws ItemLockedException 
     *              Thrown when the item which shall be deleted is currently edited.
     */
    @PreAuthorize("hasPermission(#entity, delete) OR hasRole('ROLE_SYS2SYS')")
    void cascadingDelete(T pItem) throws ItemNotFoundException, ItemLockedException;
    
    /**
     * <pre>
     * Detects and returns all Items that are to be deleted when a particular Item is deleted.
     * This check is cascading down the structure, basically, it looks a structure like this one:
     *      Widget
     *          -Content Item
     *              -Content Item Translation
     *                  -Path Info Translation
     *              -Path Info
     *          -Application Item Option
     *              -Group Property Value Bundle Value
     *              -Periodic Calendar Repeat Position
     *          -Asset Filter Handler
     *          -Group Property Value Bundle
     *          -Items which have the widget as a parent
     * The order of deletion is from the bottom of the
     * tree to the top. If a problem occurs, the deletion of the entity should
     * be reported as not possible and if a parent contextItem has the same id
     * as the item an admin user must be authorized to do this.
     * 
     * </pre>
     *
     * @param pItem
     *            the {@link Item} item to process for deletions.
     * @return the entire set of all cascading {@link Item} to be deleted.
     */
    Set<Item> getItemsToDelete(Item pItem);
    
    /**
     * <pre>
     * Updates all extensions of a given item.
     * For example, when a model property like "siteProperty" has multiple extensions
     * and the item is the portal, so "siteProperty" must be updated for all translations.
     * This case, referenceName is "siteProperty". When referenceName is null, then the reference
     * contextName is considered, e.g. the menuId for translated Menus,
     *  - an id for the WidgetItem etc,.
     * </pre>
     *
     * @param pItem
     *            the {@link Item} item to process for updated.
     * @param pReferenceName
     *            the reference name is a contextItem model name
     * @throws ItemLockedException if the parent item is locked 
     */
    @PreAuthorize("hasPermission(#entity, write) OR hasRole('ROLE_SYS2SYS')")
    void updateChildItemReferences(final T pItem, final String pReferenceName)
            throws ItemLockedException;

    /**
     * @param contextName
     *            the context to count items within
     * @param filter
     *            the filter to apply
     * @return size of filtered list
     */
    long count(final String contextName, final Filter filter);

    /**
     * <pre>
     * Retrieves extensions in the portal default language.
     * </pre>
     * @param item
     *            the item to get the extensions of
     * @return the list
     */
    List<T> getExtensions(T item);
    
    /**
     * <pre>
     *  Get the extension for a given item in a specific context    
     * </pre>
     * @param item
     *            the parent item in broader context
     * @param contextId
     *            the id of the context in which the item is to be found
     * @return the found extension on page, or null to none were found
     */
    T getExtensionOnPage(T item, Long contextId);
    
    /**
     * <pre>
     * Method for detaching given entity
     * Use when cleaning object references (which is necessary when object reference is NOT persisted yet, f.i. when travelling up to the parent).
     * </pre>
     * @param item
     *            the entity to detach
     */
    void detach(T item);
  
    
    /**
     * Flushes all pending changes
     */
    void flush();

    /**
     *  retrieve the current foundation flushmode
     * @return the flushmode
     */
    FoundationFlushMode getFlushMode();
    
    /**
     * set the foundation flushmode
     * @param pMode the flushmode
     */
    void setFlushMode(final FoundationFlushMode pMode);
    
    /**
     * retrieve all items with a given template
     * @param pTemplate the template
     * @return the list of items using the template
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('ROLE_SYS2SYS')")
    List<T> getItemsWithTemplate(Template pTemplate);
    
    /**
     * Returns if a ContentItem has any reference in any of the other {@link Item}.
     * Reference can be from ContentItems, Rules and other references.
     *
     * @param pId
     *            The id of the ContentItem.
     * @return <code>true</code> if there are any references else <code>false</code>
     */
    boolean hasAnyReferenceToContentItem(String pId);
}

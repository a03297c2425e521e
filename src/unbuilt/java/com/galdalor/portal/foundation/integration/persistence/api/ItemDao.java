package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemProperty;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.ItemList;
import com.galdalor.portal.foundation.domain.model.Sorter;

import java.util.List;
import java.util.Set;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Content Items Data access methods.
 *
 */
public interface ItemDao<T extends Item> {

    /**
     *
     * @return the class of the item type
     */
    Class<? extends Item> getItemClass();

    /**
     * @param item Item to create
     * @return created item
     * @throws FoundationStructureException
     */
    T store(T item) throws FoundationStructureException;

    /**
     * @param contextItemName Context item name of item
     * @param name            Item name
     * @return Item with given context item name and item name
     * @throws ItemNotFoundException <br>Thrown if no Item with the given
     *                               <code>contextItemName</code> and <code>name</code> is found
     */

    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('SYS2SYS')")
    T getByContextItemNameItemName(String contextItemName, String name) throws ItemNotFoundException;

    /**
     * Read access is checked on the returned object after the lookup runs, so the query always
     * executes; the caller gets the item only with read permission on it or the SYS2SYS role.
     */
    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('SYS2SYS')")
    T getByUUID(String uuid) throws ItemNotFoundException;

    /**
     * Same post-lookup check as the UUID lookup: read permission on the result or the SYS2SYS
     * role, otherwise access is denied after the query.
     */
    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('SYS2SYS')")
    T getById(Long id) throws ItemNotFoundException;

    /**
     * @param contextName the name of the context
     * @param uuid        Return only items with this UUID
     * @return All top level items for Context
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('SYS2SYS')")
    List<? extends Item> getChildren(String contextName, String uuid);

    /**
     * Like getChildren, but items the caller cannot read are silently dropped from the returned
     * list instead of failing the call, so a shorter or empty list may mean filtered, not absent.
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('SYS2SYS')")
    List<? extends Item> getChildrenForGlobalModel(String contextName, String uuid);

    /**
     * @param entity the item
     * @return updated T
     */
    @PreAuthorize("hasPermission(#entity, write) OR hasRole('SYS2SYS')")
    T update(T entity) throws ItemNotFoundException;

    /**
     * @param contextItemName the context item name
     * @param sorter          Sorter settings
     * @param filter          Filter settings
     * @return A list of T that belongs to the given context item name
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('SYS2SYS')")
    ItemList<T> get(String contextItemName, Sorter sorter, Filter filter);

    /**
     * Retrieves all entities of type T which belong to the portal this DAO is set up for
     * and have a UUID contained in {@code uuids}
     *
     * @param contextItemName The name of the context item the items to retrieve belong to
     * @param uuids           The UUIDs of items to retrieve
     * @return the items of type T matching the given UUID and belonging to the given context
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('SYS2SYS')")
    List<T> get(String contextItemName, List<String> uuids);

    /**
     * @param entity the T item
     * @throws ItemNotFoundException
     */
    @PreAuthorize("hasPermission(#entity, delete) OR hasRole('SYS2SYS')")
    void delete(T entity) throws ItemNotFoundException, ItemLockedException;

    /**
     * Checks if item with given item name already exists.
     *
     * @param contextItemName The context item name
     * @param name            The item name
     * @return true if item with given name already exists, otherwise false
     */
    boolean exists(String contextItemName, String name);

    /**
     * Checks if item with given item uuid already exists.
     *
     * @param uuid The item uuid
     * @return true if item with given uuid already exists, otherwise false
     */
    boolean existsWithUuid(String uuid);

    /**
     * Saves ItemProperties, without accessing their owner items directly. Preferably, this method should be used
     * instead of updating {@code ItemProperty} in {@code CrudTransactionDefinition#getItems()}, that are not
     * within the {@code item.properties} hierarchical structure.
     *
     * @param entity
     * @throws ItemNotFoundException
     */
    @PreAuthorize("hasPermission(#entity, write) OR hasRole('SYS2SYS')")
    void update(ItemProperty entity) throws ItemNotFoundException;

    /**
     * @param contextItemName The ID of the context the item with the
     *                        given ID belongs to.
     * @param name
     * @param state
     * @return The item belonging to a context item name
     */
    @PostAuthorize("hasPermission(returnObject, read) OR hasRole('SYS2SYS')")
    T getContextItemNameItemName(final String contextItemName, final String name, final State state)
            throws ItemNotFoundException;

    /**
     * @param contextItemName The ID of the context the item belongs to.
     * @param state           Filter by state
     * @return A list of item that belongs to the given context and
     * is an instance of the given class
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('SYS2SYS')")
    List<T> getByContextItemNameAndState(String contextItemName, State state);

    /**
     * @param entity the item to delete
     */
    @PreAuthorize("hasPermission(#entity, delete) OR hasRole('SYS2SYS')")
    void cascadingDelete(T entity) throws ItemNotFoundException, ItemLockedException;

    /**
     * Makes sure that the JPA session doesn't contain any persisted
     * instances of the object.
     *
     * @param obj Object to evict.
     */
    void detach(T obj);

    /**
     * Returns a list of items to delete.
     * Used for checking what cascading deletes will take place.
     *
     * @param item the parent item
     * @return
     */
    Set<Item> getItemsToDelete(Item item);

    /**
     * Updates the "child" item references for all links which have the UUID passed in.
     * The uuid passed in will be updated to the item UUID passed in.
     *
     * @param entity   The item to be updated
     * @param fromUuid The UUID of the previous deleted item version which is referenced by other items
     * @throws ItemLockedException
     */
    @PreAuthorize("hasPermission(#entity, write) OR hasRole('SYS2SYS')")
    void updateChildItemReferences(T entity, String fromUuid) throws ItemLockedException;

    /**
     * Retrieves all extensions for the given item. Every extension has an associated & unique reference position,
     * so only one extension per reference is returned.
     *
     * @param unwantedObj The extension item the results of which are the exact related extensions.
     * @return All extensions for the given item.
     */
    List<T> getExtensions(T unwantedObj);

    /**
     * Retrieves the extension for {@code item} associated to {@code pageId} reference. Null is returned when a page
     * with the given id does not extend any other page which is extended by {@code item}.
     *
     * @param item Unwanted object served as query input.
     * @param pageId Identifier for the extending page in which the {@code item} should be extended by
     * @return the item instance that is an extension of {@code item} and is registered for the {@code pageId} reference.
     */
    T getExtensionOnPage(T item, Long pageId);

    /**
     * Full Session flush.
     */
    void flush();
}

package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.commons.exceptions.ContextNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemCannotBeDeletedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItem;
import com.galdalor.portal.foundation.security.Right;

import java.util.List;

import org.springframework.security.acls.model.Sid;

/**
 * Item business service
 * Defines a contract for the basic CRUD operations on an Item and its extensions.
 * It specifies the available operations irrespective of the intermediate subclasses of {@link Item}.
 *
 * @param <T> the type of the items recognizable by the intermediate subclasses
 */
public interface ItemBusinessService<T extends Item> {

    /**
     * Constant that indicates a recursion depth for {@code getItems} method, which will retrieve all child items
     * recursively.
     */
    int DEPTH_FOR_GET_ALL = -1;

    /**
     * Returns a sorted list of all items in the catalog respecting a given filter specification.
     * <p>
     * The method automatically determines whether the list denotes a root collection or a leaf collection and
     * repeats this step recursively for all sub-collections until the remaining depth is not exhausted.
     * <p>
     * A typical use case for this method is the case that the contextName parameter is null. This means that no
     * context should be included (enterprise catalog) or the context should be determined by security.
     *
     * @param contextName the name of a context, e.g. a portal name
     * @param sorter a sorting criteria
     * @param filter a filter
     * @param depth the depth to traverse the hierarchy of items contained in the catalog
     * @return A sorted list of all items in the catalog, respecting the filter
     * @throws ItemNotFoundException is thrown if an item is not found either in the catalogName or in the portalId
     */
    List<T> getItems(String contextName, Sorter sorter, Filter filter, int depth)
        throws ItemNotFoundException;

    /**
     * Returns a list of items in the catalog respecting a given filter.
     * <p>
     * A typical use case for this method is the case that the contextName paramater is null. This means
     * that no context should be included (enterprise catalog) or the context should be determined by security.
     *
     * @param contextName the optional name of a context, e.g. a portal name.
     * @param filter a filter
     * @return A list of all items in the catalog, respecting the filter
     * @throws ItemNotFoundException is thrown if an item is not found either in the catalogName or in the portalId
     */
    List<T> getCatalogItems(String contextName, Filter filter) throws ItemNotFoundException;

    /**
     * Gets a list of sub-items of root items with all the items and branches of items in catalog fully loaded.
     *
     * @param sorter         the sorter
     * @param filter         the filter
     * @return a list of items with all the items and branches of items fully loaded
     * @throws ItemNotFoundException            if root item was not found
     * @see #getCatalogItems(String, List)
     */
    List<T> getEnterpriseCatalogItems(Sorter sorter, Filter filter) throws ItemNotFoundException;

    /**
     * Gets a sorted list of sub-items of root items with all the items and branches of items in catalog fully loaded.
     *
     * @param portalId       The id (name) of the portal to which the root items belong to
     * @param sorter         the sorter
     * @param filter         the filter
     * @return a list of items with all the items and branches of items fully loaded
     * @throws ItemNotFoundException            if root item was not found
     * @see #getCatalogItems(String, List)
     */
    List<T> getPortalCatalogItems(String portalId, Sorter sorter, Filter filter) throws ItemNotFoundException;

    /**
     * Returns a list of sub-items of a given collection of root items having a catname in the catalog.
     * <p>
     * The method automatically determines whether the items parameter, a list of collection names,
     * denotes a root collection or a leaf collection and repeats this step recursively for all sub-items until
     * all linked items are captured.
     * <p>
     * A typical use case for this method is the case that the contextName paramater is null. This means
     * that no context should be included (enterprise catalog) or the context should be determined by security.
     *
     * @param contextName         The optional name of a context, e.g. a portal name. If the optional name of
     *                            a context is not specified no filtering is applied
     * @param items A list of case sensitive CAT names of the root items requested
     * @return A list of all subitems of the root items parametrized, and of their subitems, etc...
     * @throws ItemNotFoundException is thrown if an item is not found either in the catalogName or in the portalId
     */
    List<T> getCatalogItems(String contextName, List<String> items) throws ItemNotFoundException;


    /**
     * Returns the item for a specified identifier
     *
     * @param contextName the optional name of a context, e.g. a portal name
     * @param itemName the name of the {@link Item}
     * @param transformed indicate whether the {@link Item} should be transformed or not
     * @return the requested item
     * @throws ItemNotFoundException the requested item could not be loaded
     */
    T getItem(String contextName, String itemName, final boolean transformed)
        throws ItemNotFoundException;

    /**
     * Returns the unmodified(not transformed, not inherited, not delta) item for a specified identifier.
     *
     * @param contextName the optional name of a context, ex.portal name
     * @param itemName the name of the {@link Item}
     * @return an untransformed item without the base merged
     * @throws ItemNotFoundException the requested {@link Item} could not be loaded
     */
    T getUntransformedItem(String contextName, String itemName) throws ItemNotFoundException;

    /**
     * Returns an item, given its identifier.
     *
     * @param uuid                the UUID of the item that should be retrieved
     * @param transformed        {@code true} if the returned item should be appropriatelly transformed
     * @return the item with the given UUID
     * @throws ItemNotFoundException thrown if item is not found
     */
    T getItemByUuid(String uuid, final boolean transformed) throws ItemNotFoundException;

    /**
     * Returns an item, given its UUID, that sub-items should be replaced.
     *
     * @param uuid         The UUID of the item that should be retrieved
     * @param transformed  {@code true} if the returned item should be appropriatelly transformed
     * @param depth        The depth to scan through the hierarchy of items contained in the catalog
     * @return The item denoted by {@code uuid} possibly with sub-items replace by their references
     * @throws ItemNotFoundException thrown if item is not found
     */
    T getItemByUuid(String uuid, final boolean transformed, final int depth) throws ItemNotFoundException;

    /**
     * Adds a new item in a catalog, provided its name is not already in use in that context and possibly
     * other conditions are not met depending on the type of the item.
     *
     * @param contextName the optional name of a context, e.g. portal name
     * @param item        the item that should be created
     * @return the item that is created
     * @throws FoundationException            if the item could not be created
     */
    T createItem(String contextName, T item)
        throws FoundationException;

    /**
     * Updates an item of a given class, provided it has the same value of the identifer property and itname
     * as the item being updated.
     *
     * @param contextName the optional name of a context, e.g. portal name
     * @param itemName      the name of the item that should be updated
     * @param item          the item that should be updated
     * @return the updated item
     * @throws FoundationException                  if the item could not be updated
     */
    T updateItem(String contextName, String itemName, T item)
        throws FoundationException;

    /**
     * Updates items of a given class, provided they have the same value of the identifer property and itname
     * as the items being updated.
     *
     * @param contextName the optional name of a context, e.g. portal name
     * @param items         the items that should be updated
     * @throws FoundationException                  if the items could not be updated
     */
    void updateItems(String contextName, List<T> items)
        throws FoundationException;

    /**
     * Deletes an item from a catalog, if possible.
     *
     * @param contextName the optional name of a context, e.g. portal name
     * @param itemName      the name of the {@link Item}
     * @throws FoundationException          if the item could not be deleted
     */
    void deleteItem(String contextName, String itemName)
        throws FoundationException;

    /**
     * Deletes an item from a catalog, if possible.
     *
     * @param item        the {@link Item}
     * @throws ItemNotFoundException        if item was not found
     * @throws ItemCannotBeDeletedException if item could not be deleted
     * @throws ItemLockedException            The item is locked
     */
    void deleteItem(T item)
        throws ItemCannotBeDeletedException, ItemLockedException, ItemNotFoundException;

    /**
     * Deletes a collection of items collectively from a catalog, if possible.
     *
     * @param contextName the optional name of a context, e.g. portal name
     * @param items the list of {@link Item}'s
     * @throws ItemNotFoundException if items were not found
     * @throws ItemLockedException           if an item is locked
     * @throws ItemCannotBeDeletedException  if items could not be deleted
     */
    void deleteItems(String contextName, List<T> items)
        throws ItemNotFoundException, ItemLockedException, ItemCannotBeDeletedException;


    /**
     * Returns the rights for the item.
     *
     * @param contextName the optional name of a context, e.g. portal name
     * @param itemName  the item name
     * @return the rights
     * @throws ItemNotFoundException        if the item could not be found
     */
    List<Right<? extends Sid>> getRightsForItem(String contextName, String itemName)
        throws ItemNotFoundException;

    /**
     * Updates the rights for item that is about to be published.
     *
     * @param contextName a non empty String containing the name of an context
     * @param itemName item name
     * @param rights the list of new rights
     * @throws FoundationException              if the rights could not be updated
     */
    void updateRightsForPublishingItem(final String contextName,
                                       final String itemName, final List<Right<? extends Sid>> rights)
        throws FoundationException;

    /**
     * Updates the rights for item in the given context.
     *
     * @param contextName the optional name of a context, e.g. portal name
     * @param itemName  the item name
     * @param rights  the rights
     * @throws FoundationException            if the rights could not be updated
     */
    void updateRightsForItem(String contextName, String itemName,
                             List<Right<? extends Sid>> rights) throws FoundationException;

    /**
     * Returns requested item filtered by state.
     * Returns the item for the specified identifier and state
     *
     * @param contextName a non empty String containing the name of an context
     * @param itemName the name of the {@link Item}
     * @param transformed indicate whether the {@link Item} should be transformed or not
     * @param state the state of {@link Item}
     * @return the requested item
     * @throws ItemNotFoundException the requested item could not be loaded
     */
    T getItemWithSpecificState(String contextName,
                               String itemName, final boolean transformed, State state)
        throws ItemNotFoundException;

    /**
     * Returns the untransformed items of a context filtered by state.
     *
     * @param contextName a non empty String containing the name of an context
     * @param state the state of {@link Item}
     * @return the requested items
     * @throws ItemNotFoundException the requested item could not be loaded
     */
    List<T> getUntransformedItemsWithSpecificState(String contextName, State state)
        throws ItemNotFoundException;

    /**
     * Retrieves the {@link List} of untransformed items that are children of the given parent.
     *
     * @param contextName a non empty String containing the name of an context
     * @param parent parent item of requested items
     * @return {@link List} of items which are child of parent
     */
    List<? extends Item> getUntransformedGlobalModelChildren(String contextName, String parent);

    /**
     * Checks if a context exists and throws an exception if it does not
     * @param contextName The context name
     * @throws ContextNotFoundException thrown if the context's name does not exist
     */
    void assertContextExists(String contextName) throws ContextNotFoundException;

    /**
     * Publishes a given item to the live portal.
     *
     * @param resultItem
     *          a {@link PublishResultItem} that lists the items that have been published
     * @param item the item that should be published
     */
    void publish(T item, PublishResultItem resultItem);

    /**
     * Unpublishes a given item.
     *
     * @param item            the item that should be unpublished
     * @param resultItem      the result item returned as detail of publishing
     * @throws ItemNotFoundException   The Item is not found
     * @throws ItemLockedException     The item is locked
     */
    void unpublish(T item, PublishResultItem resultItem) throws ItemNotFoundException, ItemLockedException;

    /**
     * Tells whether an item has extensions or not.
     *
     * @param portalName the portal name
     * @param itemName the name of the item
     * @return {@code true} if an item has extensions, or {@code false} if not.
     * @throws ItemNotFoundException if the item was not found either in the catalog or the portal.
     */
    boolean hasExtensions(String portalName, String itemName) throws ItemNotFoundException;

    /**
     * Return the extensions of an item.
     *
     * @param contextName the portal name
     * @param itemName the name of the item
     * @return the list of {@link Item}'s
     * @throws ItemNotFoundException if the item was not found either in the catalog or the portal.
     */
    List<T> getExtensions(String contextName, String itemName) throws ItemNotFoundException;

    /**
     * Returns the number of items in the catalog respecting a given filter specification.
     * <p>
     * A typical use case for this method is the case that the contextName parameter is null. This means that no
     * context should be included (enterprise catalog) or the context should be determined by security.
     *
     * @param contextName the name of a context, e.g. a portal name
     * @param filter a filter
     * @return the number of items in the catalog, respecting the filter
     */
    long count(String contextName, Filter filter);
}

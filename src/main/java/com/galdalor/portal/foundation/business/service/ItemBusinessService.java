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
 * This interface declares common methods for business services that are responsible for items
 * 
 * @param <T>
 */
public interface ItemBusinessService<T extends Item> {

	/**
	 * Depth value that asks for the whole subtree; the catalog lookups fetch all item properties
	 * when depth is -1.
	 */
	final public static int DEPTH_FOR_GET_ALL = -1;
	
	/**
	 * Returns the requested items of type T.
	 * 
	 * @param contextName
	 *            either a contextItem name or "/" in case of no context
	 * @param sorter
	 * @param filter
	 * @param depth
	 * @return
	 * @throws ItemNotFoundException
	 */
	List<T> getItems(String contextName, Sorter sorter, Filter filter, int depth) throws ItemNotFoundException;

	/**
	 * See {@link #getCatalogItems(String, List)} For Catalog all item
	 * properties are fetched while setting depth to -1
	 * 
	 * @param contextName
	 * @param filter
	 * @param sorter
	 * @return
	 * @throws ItemNotFoundException
	 */
	List<T> getCatalogItems(String contextName, Sorter sorter, Filter filter) throws ItemNotFoundException;

	/**
	 * For Catalog we fetch all properties when depth is set to -1 , on passing context name as null and depth as -1,
	 * all store level items will be fetched along with their properties.
	 * 
	 * @param contextName
	 * @param uuids
	 * @return
	 * @throws ItemNotFoundException
	 */
	List<T> getCatalogItems(String contextName, List<String> uuids) throws ItemNotFoundException;

	/**
	 * Returns the requested item of type T based on a known context and name and if transformed or not.
	 * 
	 * @param contextName
	 * @param itemName
	 * @param includeTransformed
	 * @return
	 * @throws ItemNotFoundException
	 */
	T getItem(String contextName, String itemName, boolean includeTransformed) throws ItemNotFoundException;

	/**
	 * Returns the requested item of type T based on a known context and name. The item model result model is not
	 * transformed.
	 * 
	 * @param contextName
	 * @param itemName
	 * @return
	 * @throws ItemNotFoundException
	 */
	T getUntransformedItem(String contextName, String itemName) throws ItemNotFoundException;

	/**
	 * Returns the item of type T based on the known uuid.
	 * 
	 * @param uuid
	 * @param transformedResponse
	 * @return the item or null
	 * @throws ItemNotFoundException
	 */
	T getItemByUuid(String uuid, boolean transformedResponse) throws ItemNotFoundException;

	/**
	 * @param uuid
	 * @param transformedResponse
	 * @param depth
	 * @return
	 * @throws ItemNotFoundException
	 */
	T getItemByUuid(String uuid, boolean transformedResponse, int depth) throws ItemNotFoundException;

	/**
	 * Saves a new item. The context name is required so that the repository knows where to store the new item among
	 * others.
	 * 
	 * @param contextName
	 * @param item
	 *
	 * @return the created item including new uuid
	 * @throws FoundationException
	 */
	T createItem(String contextName, T item) throws FoundationException;

	/**
	 * Saves an existing item.
	 * 
	 * @param contextName
	 * @param itemName
	 * @param item
	 * @return the updated item
	 * @throws FoundationException
	 */
	T updateItem(String contextName, String itemName, T item) throws FoundationException;

	/**
	 * generic method for updating multiple items
	 * 
	 * @param contextName
	 *            if context null, apply for all items.
	 * @param items
	 *            list of items to be updated
	 * 
	 * 
	 * @throws FoundationException
	 */
	void updateItems(String contextName, List<T> items) throws FoundationException;

	/**
	 * @param contextName
	 * @param itemName
	 * @throws FoundationException
	 */
	void deleteItem(String contextName, String itemName) throws FoundationException;

    /**
     * @param item
     * @throws ItemNotFoundException
     * @throws ItemLockedException
     * @throws ItemCannotBeDeletedException
     */
    void deleteItem(T item) throws ItemCannotBeDeletedException, ItemLockedException, ItemNotFoundException;
	
	/**
	 * Delete multiple Items from the Store
	 * 
	 * @param contextName
	 * @param items
	 * @throws ItemNotFoundException
	 * @throws ItemLockedException
	 * @throws ItemCannotBeDeletedException
	 */
	void deleteItems(String contextName, List<T> items) throws ItemNotFoundException, ItemLockedException,
			ItemCannotBeDeletedException;

	/**
	 * Rights are returned per Sid, so a single item may carry entries for users and for roles
	 * alike.
	 */
	List<Right<? extends Sid>> getRightsForItem(String contextName, String name) throws ItemNotFoundException;

	/**
	 * Publishing items get their own rights update path, separate from updateRightsForItem, so the
	 * two must be kept in step when rights rules change.
	 */
	public void updateRightsForPublishingItem(final String contextName, final String name,
			final List<Right<? extends Sid>> rights) throws FoundationException;

	/**
	 * The given list is the full set of rights to apply to the item found by context and name.
	 */
	void updateRightsForItem(String contextName, String name, List<Right<? extends Sid>> rights) throws FoundationException;

	/**
	 * Looks up the item in the given State only, so the same name in another state is not
	 * returned.
	 */
	T getItemWithSpecificState(String contextName, String name, boolean transformedResponse, State state) throws ItemNotFoundException;
	
	/**
	 * Returns every untransformed item of the context that is in the given State.
	 */
	List<T> getUntransformedItemsWithSpecificState(String contextName, State state) throws ItemNotFoundException;

	/**
	 * Returns a list of all untransformed children items of given parent item.
	 * @param contextName
	 * @param itemName
	 * @return
	 */
	List<? extends Item> getUntransformedGlobalModelChildren(String contextName, String itemName);

	/**
	 * Throws ContextNotFoundException instead of returning a flag, so callers can use it as a
	 * guard before create or update.
	 */
	public void assertContextExists(String context) throws ContextNotFoundException;

	/**
	 * Publishing does not declare checked exceptions; outcomes are recorded in the given
	 * PublishResultItem.
	 */
	void publish(T trx, PublishResultItem result);

    /**
     * Unlike publish, unpublish can fail with checked exceptions when the item is missing or
     * locked.
     */
    void unpublish(T trx, PublishResultItem result) throws ItemNotFoundException, ItemLockedException;

    /**
     * Cheaper check than getExtensions when only presence matters; note the name comes before the
     * context here.
     */
    boolean hasExtensions(String extendedItemName, String extendedItemContext) throws ItemNotFoundException;

    /**
     * Same argument order as hasExtensions: extended item name first, then its context.
     */
    List<T> getExtensions(String extendedItemName, String extendedItemContext) throws ItemNotFoundException;

	/**
	 * Counts matching items in the context without loading them, so it can pair with getItems for
	 * paging.
	 */
	long count(String contextName, Filter filter);
	
}

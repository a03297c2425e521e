package com.galdalor.portal.foundation.business.integration;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Sorter;

import java.util.List;

import org.springframework.security.access.prepost.PostFilter;

/**
 * Offers access to {@link Item} and its subclasses.
 */
public interface CatalogItemDao<T extends Item> {

	/**
	 * Return a list of full catalog Items based on the query conditions specified.
	 * 
	 * @param contextItemName
	 *            the context item name
	 * @param filter
	 *            Filter object to set the query clauses
	 * @param sorter
	 *            Sorter containing criteria by which to order results
	 * @param extendedItemNames
	 *            Names of Items to exclude from the server catalog part of the result
	 * @return The result list of the query execution.
	 */
	@PostFilter(value = "hasPermission(filterObject, read) OR hasRole('role_sys2sys')")
	List<T> getCatalogItems(String contextItemName, Filter filter, Sorter sorter, List<String> extendedItemNames);

	/**
	 * Retrieves the assigned or instantiated items of the given context item whose
	 * extended item has been deployed.
	 * 
	 * @param contextItemName
	 *            the context item name
	 * @return The list of items
	 */
	List<T> getExtendedItemList(String contextItemName);

}

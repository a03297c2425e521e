package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Tags;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItem;

import java.util.List;

/**
 * Catalog operations scoped to a single portal, unlike ServerCatalogBusinessProcess, which takes
 * no portal id for most calls.
 */
public interface PortalCatalogBusinessProcess {

    /**
     * Looks an item up by id within the portal catalog only.
     */
    Item get(final String p_portalId, final String p_id)
        throws ItemNotFoundException;

    /**
     * Lists catalog items after applying the filter and the sorter.
     */
    List<Item> getPortalCatalogItems(final String p_portalId, final Filter p_filter, final Sorter p_sorter)
        throws FoundationException;

    /**
     * Lists items with a filter only; no sorter is applied.
     */
    List<Item> getItems(final String p_portalId, final Filter p_filter)
        throws FoundationException;

    /**
     * Gathers the tags of the portal catalog items that match the filter.
     */
    Tags getPortalCatalogTags(final String p_portalId, final Filter p_filter)
        throws FoundationException;

    /**
     * Persists the whole Catalog object for the portal.
     */
    void save(final String p_portalId, final Catalog p_portalCatalog)
        throws FoundationException;

    /**
     * Deletes a single catalog item by id.
     */
    void delete(final String p_portalId, final String p_id)
        throws FoundationException;

    /**
     * This overload's first parameter is named itemId rather than portal id, yet it is followed by
     * a list of items to delete.
     */
    void delete(final String itemId, final List<Item> p_items)
        throws FoundationException;

    /**
     * Replaces the catalog item with this id using the supplied item.
     */
    void update(final String p_portalId, final String p_id, final Item p_catalogItem)
        throws FoundationException;

    /**
     * Publish item to server catalog. If this item is of type widget we first
     * perform a copy action.
     * 
     * @param p_item
     *            item to publish
     * @param p_childResult
     *            result of the publish action
     */
    void publish(final Item p_item, final PublishResultItem p_childResult);

    /**
     * Unpublish item by removing it from the server catalog.
     * 
     * @param item
     *            the item to unpublish.
     * @throws ItemLockedException
     * @throws ItemNotFoundException
     */
    void unpublish(final Item item, final PublishResultItem result)
        throws ItemLockedException, ItemNotFoundException;

    /**
     * Return the number of catalog items ordered by the different item types.
     * -1 for all counter
     * 
     * @param itemType
     *            item types to query the count.
     * @return the number of catalog items
     */
    long count(final String p_portalId, final ItemType itemType);
}

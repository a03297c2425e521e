/*
 * Declares operations on the server catalog: saving, updating, deleting and reading items, listing
 * items and their tags through a filter, creating and updating catalog widgets with access rights,
 * and counting items by type. Apart from one update overload, no method takes a portal id.
 */
package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Tags;
import com.galdalor.portal.foundation.security.Right;

import java.util.List;

import org.springframework.security.acls.model.Sid;

public interface ServerCatalogBusinessProcess {

    void save(final Item p_catalogItem)
        throws FoundationException;

    /**
     * This overload also takes a portal id, while the next one identifies the item by its id
     * alone.
     */
    void update(final String p_portalId, final String p_id, final Item p_item)
        throws FoundationException;

    void update(final String p_id, final Item p_item)
        throws FoundationException;

    void delete(final String p_id)
        throws FoundationException;

    /**
     * Deletes a batch of item objects rather than a single item by id.
     */
    void delete(final List<Item> p_items)
        throws FoundationException;

    Item get(final String p_id)
        throws FoundationException;

    List<Item> getServerCatalogItems(final Filter p_filter, final Sorter p_sorter)
        throws FoundationException;

    List<Item> getItems(final Filter filter)
        throws FoundationException;

    Tags getServerCatalogTags(final Filter p_filter)
        throws FoundationException;

    /**
     * Widget creation and update take a list of rights alongside the item, unlike plain save and
     * update.
     */
    void createCatalogWidget(final Item p_catalogItem, final List<Right<? extends Sid>> rights)
        throws FoundationException;

    void updateCatalogWidget(final String p_id, final Item p_catalogItem, final List<Right<? extends Sid>> p_rights)
        throws FoundationException;

    /**
     * Return the number of catalog items ordered by the different item types.
     * -1 for all counter
     * 
     * @param itemType
     *            item types to query the count.
     * @return the number of catalog items
     */
    long count(final ItemType itemType);
}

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
 * Interface for portal catalog operations.
 *
 */
public interface PortalCatalogBusinessProcess
{
   /**
    * Returns a catalog item of a portal.
    *
    * @throws ItemNotFoundException
    */
   Item get(String portalId, String urlPath) throws ItemNotFoundException;

   /**
    * Returns all catalog items belonging to the portal specified as parameter.
    *
    * @throws FoundationException
    */
   List<Item> getPortalCatalogItems(String portalId, Filter filter, Sorter sorter) throws
         FoundationException;

   /**
    * Returns all unique tags of all objects in the portal catalog.
    *
    * @throws FoundationException
    */
   Tags getPortalCatalogTags(String portalId, Filter filter, Sorter sorter) throws FoundationException;

   /**
    * Saves an Item to the Catalog.
    *
    * @param item The Item.
    * @throws FoundationException
    */
   void save(String portalId, Catalog item) throws FoundationException;

   /**
    * Deletes an item identified by its itemId
    *
    * @param itemId itemId
    * @throws FoundationException
    */
   void delete(String portalId, String itemId) throws FoundationException;

   /**
    * Deletes a list of items
    *
    * @param items items
    * @throws FoundationException
    */
   void delete(String portalId, List<Item> items) throws FoundationException;

   /**
    * Updates an item in the catalog.
    *
    * @param portalId portal id
    * @param itemId item id
    * @param item item
    * @throws FoundationException
    */
   void update(String portalId, String itemId, Item item) throws FoundationException;

   /**
    * Executes a task when publishing an item.
    */
   void publish(Item item, PublishResultItem result);

   /**
    * Executes a task when unpublishing an item
    */
   void unpublish(Item item, PublishResultItem result) throws ItemLockedException, ItemNotFoundException;

   /**
    * Count items of a specified type in this portal.
    * 
    * @param portalId Portal ID
    * @param itemType Item type
    */
   long count(String portalId, ItemType itemType);
}

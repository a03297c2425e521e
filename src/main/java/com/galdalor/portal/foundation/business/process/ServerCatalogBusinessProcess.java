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

/**
 * Interface for server catalog operations.
 *
 */
public interface ServerCatalogBusinessProcess
{
   /**
    * saves an item to the server catalog
    * @param item value object to store in the catalog
    * @throws FoundationException
    */
   void save(Item item) throws FoundationException;

   /**
    * updates an item in the server catalog
    * @throws FoundationException
    */
   void update(String portalId, String itemId, Item item) throws FoundationException;

   /**
    * updates an item in the server catalog
    * @throws FoundationException
    */
   void update(String itemId, Item item) throws FoundationException;

   /**
    * deletes an item in the server catalog
    * @throws FoundationException
    */
   void delete(String itemId) throws FoundationException;

   /**
    * Deletes several items from the server catalog in one call; the single-item overload takes
    * only an item ID.
    */
   void delete(List<Item> items) throws FoundationException;

   /**
    * gets an item in the server catalog
    * @param itemId id of the item to retrieve
    * @return the retrieved item
    * @throws FoundationException
    */
   Item get(String itemId) throws FoundationException;

   /**
    * get items from the server catalog
    * the items will be filtered and sorted according to the optionally supplied Filter/Sorter parameters
    * @param filter search parameters
    * @param sorter sort parameters
    * @return the retrieved items
    * @throws FoundationException an exception
    */
   List<Item> getServerCatalogItems(Filter filter, Sorter sorter) throws FoundationException;

   /**
    * Retrieves the tags of the server catalog items selected by a filter and a sorter.
    * @param filter The filter object used to constrain the items.
    * @param sorter The sort order used to sort the items.
    * @return The tags.
    * @throws FoundationException
    */
   Tags getServerCatalogTags(Filter filter, Sorter sorter) throws FoundationException;

   /**
    * Creates a catalog widget.
    *
    * @throws FoundationException
    */
   void createCatalogWidget (Item item, List<Right<? extends Sid>> rights) throws FoundationException;

   /**
    * Updates a catalog widget object
    */
   void updateCatalogWidget (String itemId, Item item, List<Right<? extends Sid>> rights) throws FoundationException;

   /**
    * Count items of a specified type in the server catalog.
    * 
    * @param itemType Item type
    */
   long count(ItemType itemType);
}

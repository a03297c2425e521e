package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Sorter;

import java.util.List;

/**
 * Utilities for portal catalog/server catalog items
 *
 */
public interface ItemUtilsBusinessProcess<T extends Item>
{
   /**
    * Gets all items of the specified category from a catalog.
    *
    * @param portalId If specified, gets the items from the portal catalog, otherwise from the server catalog
    * @param category The item category
    * @param filter Filtering constraints
    *
    * @throws ItemNotFoundException
    */
   List<T> getItemsForItemType(String portalId, String category, Integer depth, Filter filter, Sorter sorter) throws ItemNotFoundException;

   /**
    * Creates a page that extends the given master page and returns it.
    */
   Page extendPage(Page master) throws FoundationException;

   /**
    * Creates a container that extends the given master container and returns it.
    */
   Container extendContainer(Container master) throws FoundationException;

   /**
    * Moves the given page from the listed old master pages to itself as the new master; the list
    * is raw, so its element type is not checked.
    */
   void switchBetweenMasterPages( List oldMasterpages, Page master ) throws FoundationException;

   /**
    * Turns a normal page into a master page that extends another page.
    */
   void switchFromNormalPageToExtendingMasterPage(Page master) throws FoundationException;

   /**
    * Turns an extending master page back into a normal page.
    */
   void switchFromExtendingMasterPageToNormalPage(Page master) throws FoundationException;

   /**
    * Get all children of a container. Recurses down the containment hierarchy to the specified depth.
    * For that, returns the containment hierarchy as a flattened list of items.
    *
    * @throws com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException
    */
   List<Item> getChildren(BaseContainer container, int depth) throws ItemNotFoundException;
}

/*
 * Declares item helper operations within a portal: listing items of a given type with a maximum
 * count, filter and sorter, extending pages and containers, switching between master pages, and
 * reading a container's children.
 */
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

public interface ItemUtilsBusinessProcess<T extends Item> {

    /**
     * maxCount is a boxed Integer, so a caller may pass null.
     */
    List<T> getItemsForItemType(final String itemType, final String portalId, Integer maxCount, Filter filter, Sorter sorter)
        throws ItemNotFoundException;

    Page extendPage(final Page jaxbPage)
        throws FoundationException;

    Container extendContainer(final Container container)
        throws FoundationException;

    /**
     * The pages list is a raw type, so its element type is not checked at compile time.
     */
    void switchBetweenMasterPages(List pages, Page selectedPage)
        throws FoundationException;

    List<Item> getChildren(final BaseContainer baseContainer, final int datamodelId)
        throws ItemNotFoundException;
}

/*
 * Declares an item DAO over the base Item type whose lookups, list queries and item update run
 * under permitAll instead of the inherited hasPermission-or-SYS2SYS expressions. Methods it does
 * not redeclare, such as delete and cascadingDelete, keep the checks declared in ItemDao.
 */
package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.ItemList;
import com.galdalor.portal.foundation.domain.model.Sorter;

import java.util.List;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;

public interface UnsecuredItemDao extends ItemDao<Item> {
    @Override
    @PostAuthorize("permitAll")
    Item getByContextItemNameItemName(String contextItemName, String name) throws ItemNotFoundException;

    @Override
    @PostFilter("permitAll")
    ItemList<Item> get(String contextItemName, Sorter sorter, Filter filter);

    @Override
    @PostAuthorize("permitAll")
    Item getByUUID(String uuid) throws ItemNotFoundException;

    @Override
    @PostAuthorize("permitAll")
    Item getById(Long id) throws ItemNotFoundException;

    @Override
    @PostFilter("permitAll")
    List<? extends Item> getChildren(String contextName, String uuid);

    @Override
    @PostFilter("permitAll")
    List<? extends Item> getChildrenForGlobalModel(String contextName, String uuid);

    @PostFilter("permitAll")
    @Override
    public List getByContextItemNameAndState(String contextItemName, State state);

    /**
     * Declared only in this interface, so the permitAll filter is its sole rule and keeps every
     * item the page-id query returns.
     */
    @PostFilter("permitAll")
    List<Item> getItemsForPage(Long id);

    /**
     * Any caller may update an item, whereas the inherited rule needs write permission on the
     * entity or the SYS2SYS role.
     */
    @Override
    @PreAuthorize("permitAll")
    Item update(Item item) throws ItemNotFoundException;
}

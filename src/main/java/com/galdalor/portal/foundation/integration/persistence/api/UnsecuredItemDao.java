/*
 * Redeclares much of ItemDao for untyped Item with permitAll security expressions, so these
 * lookups, child listings and the update neither check nor filter results by permission. It also
 * adds page-based queries that are permitAll from the start. Methods not redeclared here, such as
 * delete, cascadingDelete and the PropertyDefinition update, carry only the annotations declared
 * in ItemDao.
 */
package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.ItemList;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.User;

import java.util.List;
import java.util.Set;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;

public interface UnsecuredItemDao extends ItemDao<Item> {

    @PostAuthorize("permitAll")
    Item getByContextItemNameItemName(String contextName, String itemName) throws ItemNotFoundException;

    @PostFilter("permitAll")
    ItemList<Item> get(String contextName, Sorter sorter, Filter filter);

    @PostAuthorize("permitAll")
    Item getByUUID(String uuid) throws ItemNotFoundException;

    @PostAuthorize("permitAll")
    Item getById(Long id) throws ItemNotFoundException;

    @PostAuthorize("permitAll")
    Item getForUser(Item item, User user) throws ItemNotFoundException;

    @PostFilter("permitAll")
    List<? extends Item> getChildren(String contextName, String itemParentName);

    @PostFilter("permitAll")
    List<? extends Item> getChildrenForGlobalModel(String contextName, String itemParentName);

    @PostFilter("permitAll")
    List<? extends Item> getChildrenForUser(String contextName, String itemParentName, User user);

    @PostFilter("permitAll")
    List getByContextItemNameAndState(String contextName, State state);

    /**
     * Page-based lookups that ItemDao does not declare. The set-of-ids variant below lets one call
     * cover several pages for the same user.
     */
    @PostFilter("permitAll")
    List<Item> getForUserFromPage(Long pageId, User user);

    @PostFilter("permitAll")
    List<Item> getItemsForPage(Long pageId);

    @PostFilter("permitAll")
    List<Item> getForUserFromPages(Set<Long> pageIds, User user);

    /**
     * Only this Item overload is opened: the write permission check on ItemDao's update is
     * replaced here. The update(PropertyDefinition) overload is not redeclared.
     */
    @PreAuthorize("permitAll")
    Item update(Item item) throws ItemNotFoundException;

    /**
     * Unlike the other queries here, this one keeps a read permission filter on each returned
     * item. Items the caller cannot read pass only for the ROLE_SYS2SYS role.
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('ROLE_SYS2SYS')")
    List<Item> getLinksForUser(User user);

    /**
     * The inherited PostFilter is overridden with permitAll, so results are not filtered by permission.
     */
    @PreAuthorize("permitAll")
    @PostFilter("permitAll")
    List<Item> getItemsWithTemplate(Template template);
}

/*
 * Declares a variant of the link DAO whose overrides swap the parent's hasPermission-or-SYS2SYS
 * expressions for permitAll. Read results come back unfiltered, and writes and deletes run without
 * a per-item permission check. The queries themselves match the link DAO; only the authorization
 * expressions change.
 */
package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.NoUniqueItemFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.ItemList;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Sorter;

import java.util.Collection;
import java.util.List;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;

public interface UnsecuredLinkDao extends LinkDao {

    /**
     * Redeclared without an annotation, just like the inherited store in ItemDao.
     */
    @Override
    public Link store(Link item) throws ItemAlreadyExistsException;

    /**
     * PostAuthorize runs after the lookup, so a missing link still ends in ItemNotFoundException,
     * while any found link passes without a read check.
     */
    @Override
    @PostAuthorize("permitAll")
    public Link getByContextItemNameItemName(final String contextItemName, final String name) throws ItemNotFoundException;

    @Override
    @PostAuthorize("permitAll")
    public Link getByUUID(String uuid) throws ItemNotFoundException;

    @Override
    @PostAuthorize("permitAll")
    public Link getById(Long id) throws ItemNotFoundException;

    /**
     * With permitAll, PostFilter keeps every element of the returned list, where the parent drops
     * those the caller cannot read.
     */
    @Override
    @PostFilter("permitAll")
    public List<? extends Item> getChildren(String contextName, String uuid);

    @Override
    @PostFilter("permitAll")
    public List<? extends Item> getChildrenForGlobalModel(String contextName, String uuid);

    /**
     * PreAuthorize is evaluated before the update runs, and permitAll lets any caller write the
     * given link.
     */
    @Override
    @PreAuthorize("permitAll")
    public Link update(Link item) throws ItemNotFoundException;

    @Override
    @PostFilter("permitAll")
    public ItemList<Link> get(String contextName, Sorter sorter, Filter filter);

    @Override
    @PostFilter("permitAll")
    public List<Link> get(String contextItemName, List<String> uuids);

    /**
     * This delete and the cascadingDelete below are open to any caller, replacing the parent's
     * delete permission check on the entity.
     */
    @Override
    @PreAuthorize("permitAll")
    public void delete(final Link item) throws ItemNotFoundException, ItemLockedException;

    @Override
    @PreAuthorize("permitAll")
    public void update(PropertyDefinition entity) throws ItemNotFoundException;

    @Override
    @PostAuthorize("permitAll")
    public Link getContextItemNameItemName(String contextName, String name, State state) throws ItemNotFoundException;

    @Override
    @PostFilter("permitAll")
    public List<Link> getByContextItemNameAndState(String contextItemName, State state);

    @Override
    @PreAuthorize("permitAll")
    public void cascadingDelete(final Link item) throws ItemNotFoundException, ItemLockedException;

    /**
     * Any caller may repoint child references; the parent requires write permission on the entity
     * or the SYS2SYS role.
     */
    @Override
    @PreAuthorize("permitAll")
    public void updateChildItemReferences(Link detachedChild, String originalParentUuid) throws ItemLockedException;

    /**
     * flush and isUrlUnique carry no security annotation, just like their declarations in the
     * parent interfaces.
     */
    @Override
    public void flush();

    @Override
    public boolean isUrlUnique(String url, Link item);

    /**
     * The parent lets a null result through explicitly, and here every result passes, null
     * included.
     */
    @Override
    @PostAuthorize("permitAll")
    public Link getByUrl(String url) throws NoUniqueItemFoundException;

    @Override
    @PostFilter("permitAll")
    public List<Link> getAllLinksWithGeneratedUrlProperty(String contextItemName);

    /**
     * Every link matching the given UUIDs is returned, with no read filter.
     */
    @Override
    @PostFilter("permitAll")
    public List<Link> getLinksForUuids(List<String> uuids);

    @Override
    @PostFilter("permitAll")
    public List<Link> getLinksReferringTo(final String uuid);
}

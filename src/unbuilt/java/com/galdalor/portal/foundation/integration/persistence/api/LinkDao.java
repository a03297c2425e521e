package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.NoUniqueItemFoundException;
import com.galdalor.portal.foundation.domain.model.Link;

import java.util.List;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;

/**
 * Links are items; the item permission rules apply, plus URL lookups.
 */
public interface LinkDao extends ItemDao<Link> {

    boolean isUrlUnique(String url, Link link);

    /**
     * Null means no link has this URL; more than one match throws NoUniqueItemFoundException.
     */
    @PostAuthorize("returnObject == null OR hasPermission(returnObject, read) OR hasRole('role_sys2sys')")
    Link getByUrl(String url) throws NoUniqueItemFoundException;

    @PostFilter("hasPermission(filterObject, read) OR hasRole('role_sys2sys')")
    List<Link> getAllLinksWithGeneratedUrlProperty(String contextName);

    String getContextAsPerUrl(String url) throws ItemNotFoundException;

    @PostFilter("hasPermission(filterObject, read) OR hasRole('role_sys2sys')")
    List<Link> getLinksForUuids(List<String> uuids);

    /**
     * Filtering runs after paging, so a page may hold fewer than limit links.
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('role_sys2sys')")
    List<Link> getLinksForUuids(List<String> uuids, int offset, int limit);

    /**
     * Get all {@link Link}s that have a {@link PropertyDefinition} where the {@code value} equals the given {@code uuid}.
     * @param uuid UUID of an item that can be referenced in {@link PropertyDefinition#value}.
     * @return the list of {@link Link}s that are linking the item with given {@code uuid}.
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('role_sys2sys')")
    List<Link> getLinksReferringTo(String uuid);
}

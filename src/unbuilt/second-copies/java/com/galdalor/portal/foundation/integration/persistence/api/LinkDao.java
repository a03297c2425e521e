package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.NoUniqueItemFoundException;
import com.galdalor.portal.foundation.domain.model.Link;

import java.util.Collection;
import java.util.List;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;

/**
 * @see Link
 * @see Item
 * @see ItemDao
 */
public interface LinkDao extends ItemDao<Link> {

    /**
     * Checks if there is another item in the current portal with the specified url.
     *
     * @param url
     * @param item The item to be checked against
     * @return true if there is no other Item in the current portal with the specified {@code url}, otherwise false.
     */
    boolean isUrlUnique(String url, Link item);

    /**
     * Retrieves the link associated with the given {@code url}, regardless of the link's status (deleted/draft).
     *
     * @param url The full, unique URL of the Link to retrieve
     * @return the link whose url is {@code url}
     * @throws NoUniqueItemFoundException thrown when there are multiple links found with the given {@code url}
     * @throws ItemNotFoundException      thrown when no items are found for the given {@code url}
     */
    @PostAuthorize("returnObject == null OR hasPermission(returnObject, read) OR hasRole('SYS2SYS')")
    Link getByUrl(String url) throws NoUniqueItemFoundException, ItemNotFoundException;

    /**
     * Returns all links with a "url" property generated = true, cross-portal
     *
     * @param portalName The name of the portal, which serves as "context item name"
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('SYS2SYS')")
    List<Link> getAllLinksWithGeneratedUrlProperty(String portalName);

    /**
     * Determines the portal the link with the specified {@code url} belongs to.
     *
     * @param url The link's url
     * @return the name of the portal the link with the specified {@code url} belongs to.
     */
    String getPortalNameByUrl(String url) throws ItemNotFoundException;

    /**
     * Determines the portal the link with the specified {@code uuid} belongs to.
     *
     * @param uuid The link's uuid
     * @return the name of the portal the link with the specified {@code uuid} belongs to.
     */
    String getPortalNameByUuid(String uuid) throws ItemNotFoundException;

    /**
     * Gets all links for a collection of uuids
     *
     * @param uuids The uuids
     * @return list of links for the given uuids
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('SYS2SYS')")
    List<Link> getLinksForUuids(Collection<String> uuids);

    /**
     * Gets all links link items that refers to a uuid (internal link)
     *
     * @param uuid The uuid
     * @return list of links that refer to the uuid
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('SYS2SYS')")
    List<Link> getLinksReferringTo(String uuid);

    /**
     * Items without read permission are removed from the result unless the caller has SYS2SYS, so
     * the list can be shorter than the uuids passed in.
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('SYS2SYS')")
    List<Link> getRootLinks(String contextName, Collection<String> uuids);

    /**
     * @param uuid          The link uuid
     * @param parent        The ref attribute of item, block or feature on
     *                      which the link that we're looking for is
     *                      attached to.
     * @return A list of link items which are nested
     * under the given item or block.
     * Never returns null.
     */
    List<Link> getChildLinks(String uuid, String parent);

}

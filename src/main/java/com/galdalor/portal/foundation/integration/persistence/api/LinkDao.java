package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.NoUniqueItemFoundException;
import com.galdalor.portal.foundation.domain.model.Link;

import java.util.List;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;

/**
 * Persistence operations for Link items, on top of the generic ItemDao contract. Read methods
 * carry Spring Security checks: a single result passes only if the caller has read permission on
 * it or holds ROLE_SYS2SYS, and lists are filtered element by element with the same rule. Unlike
 * the inherited lookups, getByUrl also lets a null result through without a permission check, so
 * callers must handle null as well as NoUniqueItemFoundException. isUrlUnique takes the link
 * itself so the check can be made against other links rather than the one being saved. The paged
 * getLinksForUuids applies offset and limit before the permission filter runs, so a page can hold
 * fewer than limit links even when more matching links exist.
 */
public interface LinkDao extends ItemDao<Link> {

    /**
     * <pre>
     * Checks for uniqueness of a link url.
     * The url property is never translated therefore this check
     * will eventually return false on the second translation.
     * That is fine we don't want second translations of a link url.
     * </pre>
     * @param pUrl
     *        the url.
     * @param pLink
     *        the link         
     * @return true, if the url is unique
     */
    boolean isUrlUnique(String pUrl, Link pLink);
    
    /**
     * <pre>
     * Returns the Link for the given url.
     * </pre>
     *
     * @param pUrl
     *            The url
     * @return The Link instance
     * @throws NoUniqueItemFoundException
     *            if there is no unique item found or multiple items with the same
     *            url were found.
     */
    @PostAuthorize("returnObject == null OR hasPermission(returnObject, read) OR hasRole('ROLE_SYS2SYS')")
    Link getByUrl(String pUrl) throws NoUniqueItemFoundException;

    /**
     * <pre>
     * Retrieves all links on the portal that have the property with given property name
     * with the default lang state changed to BM_AUTO_GENERATED.
     * </pre>
     * @param propertyName the name of the property
     * @return list of url generated links
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('ROLE_SYS2SYS')")
    List<Link> getAllLinksWithGeneratedUrlProperty(String propertyName);
    
    /**
     * Method to get a context string as per url. 
     * @param pUrl The url.
     * @return the context name.
     * @throws ItemNotFoundException When the link named pUrl was not found.
     */
    String getContextAsPerUrl(String pUrl) throws ItemNotFoundException;

    /**
     * <pre>
     * Get {@link Link}s with provided UUIDs.
     * </pre>
     * @param uuids
     *      The list of UUIDS.
     * @return The {@link Link}s which match UUIDs passed on
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('ROLE_SYS2SYS')")
    List<Link> getLinksForUuids(List<String> uuids);

    /**
     * <pre>
     * Get {@link Link}s by provided UUIDs with paging.
     * </pre>
     *
     * @param uuids
     *      List of links uuids
     * @param offset
     *      First item from 0 to include
     * @param limit
     *      Max items to return
     * @return
     *      List of links (up to amount defined in @limit) starting from element defined in @offset
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('ROLE_SYS2SYS')")
    List<Link> getLinksForUuids(List<String> uuids, int offset, int limit);

    /**
     * <pre>
     * Retrieves the list of links containing in their urls a node with a given UUID.
     * </pre>
     *
     * @param uuid
     *      The UUID to look for
     * @return The {@link Link}s containing in url a computed UUID
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('ROLE_SYS2SYS')")
    List<Link> getLinksReferringTo(String uuid);
}

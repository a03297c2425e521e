package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemConflictException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.NoUniqueItemFoundException;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.security.ItemRight;
import com.galdalor.portal.foundation.security.Right;

import java.util.List;

import org.springframework.security.acls.model.Sid;

/**
 * <p>Deals with {@link Link} entities.</p>
 *
 */
public interface LinkBusinessService extends ItemBusinessService<Link> {

    /**
     * Retrieves the {@link Link} with the given Link name for the given context name.
     *
     * @param contextName The optional name of a context, e.g. portal name.
     * @param linkName the requested {@link Link}'s name.
     * @param transformed transform link or not.
     * @param depth recursion depth during getting sub items of link.
     * @return the requested {@link Link} entity
     * @throws ItemNotFoundException the {@link Link} entity could not be found
     */
    Link getLink(String contextName, String linkName, final boolean transformed, int depth)
            throws ItemNotFoundException;

    /**
     * Retrieves the unmodified(not transformed, not inherited, not delta) link for a specified identifier.
     *
     * @param contextName the optional name of a context, ex.portal name.
     * @param linkName the name of the {@link Link} entity.
     * @return the requested {@link Link} without any modification, inheritance or delta
     * @throws ItemNotFoundException the {@link Link} entity could not be found
     */
    Link getUntransformedLink(String contextName, String linkName)
            throws ItemNotFoundException;

    /**
     * Get final link according to filter
     *
     * @param filter given filter
     * @return final link
     * @throws ItemNotFoundException the {@link Link} entity could not be found
     */
    Link getLink(Filter filter) throws ItemNotFoundException;

    /**
     * Retrieves the {@link Link} with the given URL.
     *
     * @param url the URL.
     * @return the {@link Link} entity with the given URL
     * @throws NoUniqueItemFoundException if more than one {@link Link} entity has the given URL.
     * @throws ItemNotFoundException the {@link Link} entity could not be found
     */
    Link getLinkByUrl(final String url) throws ItemNotFoundException, NoUniqueItemFoundException;

    /**
     * Return all links in a given context respecting the filter.
     *
     * @param contextName the optional name of a context, e.g. portal name
     * @param sorter         the sorter
     * @param filter         the filter
     * @param depth recursion depth
     * @return a list of the found {@link Link}'s
     * @throws ItemNotFoundException   the {@link Link} entity could not be found
     */
    List<Link> getLinks(String contextName, Sorter sorter, Filter filter, int depth)
            throws ItemNotFoundException;

    /**
     * Update the generated URLs for a portal.
     *
     * @param portalName the name of the portal.
     * @throws ItemConflictException if a conflict occurs while updating the URLs
     */
    void updateGeneratedUrls(String portalName) throws ItemConflictException;

    /**
     * This service method should return a list of {@link com.galdalor.portal.foundation.domain.model.Link} objects
     * for a list of UUID Strings as requested.
     *
     * @param uuids       Those {@link com.galdalor.portal.foundation.domain.model.Link} entities that need to be
     *                      retrieved by the service call.
     * @param transformed {@code true} if the returned links should be appropriatelly transformed.
     * @param depth       Indicates the recursive depth of the hierarchy to return
     * @return List of {@link com.galdalor.portal.foundation.domain.model.Link} entities
     *         for a given list of UUID String.
     * @throws ItemNotFoundException the {@link Link} entity could not be found
     */
    List<Link> getLinksForUuids(List<String> uuids,
                                final boolean transformed, final int depth) throws ItemNotFoundException;

    /**
     * This method gets the context name of a specified portal URL
     *
     * @param url the URL of a {@link Link}
     * @return the name of the context of the URL
     * @throws ItemNotFoundException thrown if item is not found
     */
    String getContextAsPerUrl(String url) throws ItemNotFoundException;

    /**
     * Refreshes the link tree rights
     *
     * @param referencedLinkName the reference Link name for refreshing rights
     * @throws FoundationException generic foundation exception
     */
    void refreshLinkTreeRights(String referencedLinkName) throws FoundationException;

    /**
     * Method used to cascade the rights of an {@link Link}
     * to all its sub-elements.
     *
     * @param link the given link
     * @param rights the given rights
     * @throws FoundationException generic foundation exception
     */
    void cascadeUpdateRightsForLink(Link link, List<ItemRight<? extends Sid>> rights) throws FoundationException;

    /**
     * Method used to check if a list of {@link Right}s is actually the same
     * as inherited from parent.
     *
     * @param link the given link
     * @param referenceRights the given rights
     * @return boolean to indicate if the given list of rights is the same with the parent
     */
    boolean isSameAsParentRightsCall(Link link, List<Right<? extends Sid>> referenceRights);

    /**
     * Set the UnassignedSectionLink
     * @param modelContextLink modelContextLink
     * @param modelContextName modelContextName
     * @param depth depth for processing children
     * @return the processed {@link Link}
     */
    Link setUnassignedSelectionLinkName(final Link modelContextLink, final String modelContextName,
                                        final int depth);

    /**
     * Retrieves a list of {@link Link} entities referring to a {@link Link} entity with a specific name.
     *
     * @param linkName the name of the {@link com.galdalor.portal.foundation.domain.model.Link} entity.
     * @return the list of {@link Link} entities found.
     */
    List<Link> getLinksReferringTo(final String linkName);

    /**
     * Create master page link of some {@link Page} if it does not exist
     *
     * @param page a {@link Page}
     * @return a {@link Link} model
     * @throws FoundationException generic foundation exception
     */
    Link createMissingMasterPageLink(Page page) throws FoundationException;

    /**
     * Updates the rights for item duplicated
     *
     * @param link        the blank item
     * @param rights      the rights inherited from parent
     * @param definition  the definition
     * @throws FoundationException generic foundation exception
     */
    void updateRightsForItemDuplicated(Link link, List<Right<? extends Sid>> rights,
                                       PropertyDefinition definition) throws FoundationException;

}

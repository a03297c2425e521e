/*
 * Extends the generic item contract with Link as its item type and adds link-specific operations:
 * lookups by name with a depth, by filter, by URL and by a list of uuids, URL regeneration for a
 * context, and rights handling that works with ItemRight lists, parent rights and property
 * definitions. The depth parameters follow the inherited getItems convention, where the inherited
 * constant DEPTH_FOR_GET_ALL is -1.
 */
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
 * This interface declares some methods that are responsible for links
 * 
 */
public interface LinkBusinessService extends ItemBusinessService<Link> {

	/**
	 * Unlike the inherited getItem, this overload also takes a depth, so the caller controls how
	 * far the link is loaded.
	 */
	Link getLink(String contextName, String linkName, boolean includeTransformed, int depth)
			throws ItemNotFoundException;

	Link getUntransformedLink(String contextName, String linkName) throws ItemNotFoundException;

	/**
	 * @param filter
	 * @return the link matching the given filter.
	 * @throws ItemNotFoundException
	 */
	Link getLink(Filter filter) throws ItemNotFoundException;

	/**
	 * @param link
	 * @return the link associated with the given url.
	 * @throws ItemNotFoundException
	 * @throws NoUniqueItemFoundException
	 */
	Link getLinkByUrl(String link) throws ItemNotFoundException, NoUniqueItemFoundException;

	/**
	 * Has the same parameter list as the inherited getItems, with the result typed directly as
	 * Link.
	 */
	List<Link> getLinks(String contextName, Sorter sorter, Filter filter, int depth) throws ItemNotFoundException;

	/**
	 * Declares ItemConflictException as its only checked exception, unlike the rights-updating
	 * methods below, which declare FoundationException.
	 */
	void updateGeneratedUrls(String contextName) throws ItemConflictException;

	/**
	 * Batch form of the inherited getItemByUuid overload that takes transformedResponse and depth.
	 */
	List<Link> getLinksForUuids(List<String> uuids, boolean transformedResponse, int depth)
			throws ItemNotFoundException;

	String getContextAsPerUrl(String url) throws ItemNotFoundException;

    /**
     * Takes ItemRight entries rather than the plain Right type used by the inherited
     * updateRightsForItem.
     */
    void cascadeUpdateRightsForLink(Link link, List<ItemRight<? extends Sid>> rights) throws FoundationException;

    /**
     * Declares no checked exception and answers with a plain boolean.
     */
    boolean isSameAsParentRightsCall(Link link, List<Right<? extends Sid>> rights);

    Link setUnassignedSelectionLinkName(Link link, String selection, int pos);

    List<Link> getLinksReferringTo(String uuid);

    Link createMissingMasterPageLink(Page assignedPage) throws FoundationException;

    void updateRightsForItemDuplicated(Link originalLink, List<Right<? extends Sid>> rights,
                                       PropertyDefinition propertyDefinition) throws FoundationException;
}

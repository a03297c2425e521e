/*
 * Declares the read operations the Solr layer needs from persistence. Callers can count and page
 * items of an entity type within a portal, look up a username by id, and fetch content
 * repositories or a master-page link. The last three throw ItemNotFoundException when nothing
 * matches.
 */
package com.galdalor.portal.manager.solr.dao;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.domain.model.Link;

import java.util.List;

public interface SolrSearchDao {

	int countItems(String portalName, String discriminator);

	List<Item> getItems(String portalName, String discriminator, int offset, int limit);
	
	String getUsernameById(Long id);

	ContentRepository getPortalContentRepository(String contextItemName) throws ItemNotFoundException;

	ContentRepository getContentRepository(String repositoryId) throws ItemNotFoundException;

	Link getMasterPageLink(String uuid) throws ItemNotFoundException;

}

package com.galdalor.portal.orchestrator.integration.persistence;

import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.domain.PublishRequest;

import java.util.List;

/**
 * Access to stored publish requests.
 */
public interface PublishRequestDao {
	
	/**
	 * Get a PublishRequest object by its UUID 
	 * @param pUUID
	 * @return the publish request or null
	 */
	public PublishRequest getByUUID(String pUUID) throws ItemNotFoundException;
	
	/**
	 * List of all PublishRequest which reference the provided content item
	 */
	public List<PublishRequest> getPublishRequestsByContentItemRef(final PublishRequest publishRequest);
}

package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.ContentRepository;

/**
 * Defining specific operations for the ContentRepository model.
 */

public interface ContentRepositoryDao extends ItemDao<ContentRepository> {
    /**
     * Get the contentRepositoryContextName for a given contentRepositoryId.
     *
     * @param pContentRepositoryId
     *            the contentRepository id.
     * @return the contentRepository context name
     */
    String getContentRepositoryContextNameById(String pContentRepositoryId);

    /**
     * Get the Repository ID for a given context.
     * 
     * @param contextName
     *            the context name.
     * @return the repository ID
     * @throws ItemNotFoundException
     *             when no unique context was found.
     */
    String getRepositoryIdByContextName(String contextName) throws ItemNotFoundException;

}

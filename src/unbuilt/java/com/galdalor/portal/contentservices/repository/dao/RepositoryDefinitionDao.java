package com.galdalor.portal.contentservices.repository.dao;

import com.galdalor.portal.contentservices.model.RepositoryDefinition;

/**
 * Handles operations that are required when using a repositories data access object
 *
 */
public interface RepositoryDefinitionDao extends GenericDao<RepositoryDefinition, Long> {

    /**
     * Created a new repository definition
     *
     * @param repositoryDefinition {@link RepositoryDefinition} to be persisted
     */
    void createRepositoryDefinition(RepositoryDefinition repositoryDefinition);

    /**
     * Gets repository definition
     *
     * @param repositoryId Identifier for the {@link RepositoryDefinition}
     * @return {@link RepositoryDefinition} with specific id
     */
    RepositoryDefinition getByRepositoryId(String repositoryId);
}

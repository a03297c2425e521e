/*
 * Adds a lookup by repository id, a dedicated create and a listing of object type definitions to
 * the generic CRUD operations for repository definitions.
 */
package com.galdalor.portal.contentservices.repository.dao;

import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;

import java.util.List;

/**
 * Dao for the repository definition.
 */
public interface RepositoryDefinitionDao extends GenericDao<RepositoryDefinition, Long> {

	List<ObjectTypeDefinition> getObjectTypeDefinitions();

	void createRepositoryDefinition(final RepositoryDefinition pDefinition);

    RepositoryDefinition getByRepositoryId(String repositoryId);
}

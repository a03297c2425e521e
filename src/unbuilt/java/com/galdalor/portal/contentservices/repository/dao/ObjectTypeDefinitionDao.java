package com.galdalor.portal.contentservices.repository.dao;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;

import java.util.List;

/**
 * Data access object for {@link ObjectTypeDefinition}
 *
 */
public interface ObjectTypeDefinitionDao {

    /**
     * Returns the root type definition whose base id is baseId
     *
     * @param baseId base id of the type definition
     * @return Root type definition with baseId
     */
    ObjectTypeDefinition getRootTypeDefinition(BaseTypeId baseId);

    /**
     * Returns the {@link ObjectTypeDefinition} with a certain id.
     *
     * @param typeId The id of the type definition
     * @return The {@link ObjectTypeDefinition} with id typeId
     */
    ObjectTypeDefinition getObjectTypeDefinition(final String typeId);

    /**
     * Returns the {@link ObjectTypeDefinition} with a certain id, with the property definitions also loaded
     *
     * @param typeId The id of the type definition
     * @return The {@link ObjectTypeDefinition} with id typeId
     */
    ObjectTypeDefinition getDetailedTypeDefinition(final String typeId);

    /**
     * Appends definition at the end of the available type definitions
     *
     * @param definition {@link ObjectTypeDefinition} to be made available
     */
    void createTypeDefinition(final ObjectTypeDefinition definition);

    /**
     * Gets {@link ObjectTypeDefinition} as per queryName from the repository
     *
     *
     * @param queryName Query name as per with {@link ObjectTypeDefinition}  will be fetched from the repository
     * @return the {@link ObjectTypeDefinition} name which corresponds to queryName
     */
    ObjectTypeDefinition getDetailedObjectTypeDefinitionAsPerQueryName(final String queryName);

    /**
     * Returns detailed {@link ObjectTypeDefinition} for all root objects
     *
     * @return A list of all detailed {@link ObjectTypeDefinition} which correspond to root objects
     */
    List<ObjectTypeDefinition> getDetailedRootTypeDefinitions();

    /**
     * Returns detailed {@link ObjectTypeDefinition} for all available objects
     *
     * @return A list of all available detailed {@link ObjectTypeDefinition} definitions
     */
    List<ObjectTypeDefinition> getAllDetailedTypeDefinitions();
}

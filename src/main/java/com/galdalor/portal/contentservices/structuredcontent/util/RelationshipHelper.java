/*
 * Declares the repository operations for relationships: resolving the relationship type
 * definition, and creating, fetching, updating and deleting relationships. The stream
 * synchronization strategy calls it to list a source object's structured-content relationships and
 * to delete the ones that are no longer referenced.
 */
package com.galdalor.portal.contentservices.structuredcontent.util;

import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;

import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;

/**
 *
 * Util methods for relationship objects.
 *
 */
public interface RelationshipHelper {

    TypeDefinition getRelationshipType(String sourceObjectId, String relationshipType);

    RepositoryRelationship createRelationship(RepositoryObject sourceObject, String relationshipId, String targetObjectId, RelationshipType relationshipType);

    /**
     * The synchronization strategy keeps the returned list as its pending set and removes entries
     * from it as they are matched.
     */
    List<RepositoryRelationship> fetchExistingRelationships(RepositoryObject sourceObject, RelationshipType relationshipType);

    RepositoryRelationship fetchRelationship(RepositoryObject sourceObject, String targetObjectId, String relationshipType, RelationshipType type);

    <R extends RepositoryRelationship> R fetchRelationship(String relationshipId);

    RepositoryRelationship updateRelationship(String sourceObjectId, RepositoryObject model, String updatedContentId, String relationshipTypeId, RelationshipType type);

    /**
     * The synchronization strategy calls this in FULL mode for each relationship that no reference
     * matched.
     */
    void deleteRelationship(RepositoryRelationship relationshipToBeRemoved);

    RepositoryObject fetchRepositoryObject(String sourceObjectId, String sourceObjectIdType);
}

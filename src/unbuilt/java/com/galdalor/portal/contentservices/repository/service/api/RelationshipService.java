package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.RelationshipDirection;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;

import java.util.List;

/**
 * The relationship service manages relationship objects
 */
public interface RelationshipService extends
    com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi.RelationshipService {

    /**
     * Create a relationship object from the given source, target and relationship type
     * @param sourceObject source object
     * @param targetObject target object
     * @param relationshipType type of the relationship between the source and target objects
     * @return newly persisted relationship object
     */
    RepositoryRelationship createRelationship(RepositoryObject sourceObject,
                                              RepositoryObject targetObject,
                                              RelationshipType relationshipType);

    /**
     * Create a relationship object from the given source object, relationship id, relationship name
     * and relationship type
     * @param repositoryId id of the repository to create the relationship object in
     * @param sourceObject source object
     * @param relationshipId id of the relationship
     * @param relationshipName name of the relationship
     * @param relationshipType type of the relationship
     * @return newly persisted relationship object
     */
    RepositoryRelationship createRelationship(String repositoryId,
                                              RepositoryObject sourceObject,
                                              String relationshipId,
                                              String relationshipName,
                                              RelationshipType relationshipType);

    /**
     * Create a relationship object from the given source object, target object and relationship
     * type
     * @param repositoryId id of the repository to create the relationship object in
     * @param sourceObject source object
     * @param targetObject target object
     * @param relationshipType type of the relationship
     * @return newly persisted relationship object
     */
    RepositoryRelationship createRelationship(final String repositoryId,
                                              final RepositoryObject sourceObject,
                                              final RepositoryObject targetObject,
                                              final RelationshipType relationshipType);

    /**
     * Creates a relationship from ids. Throws CmisObjectNotFoundException when a referenced object
     * cannot be found.
     */
    RepositoryRelationship createRelationship(final String repositoryId,
                                              final String sourceId,
                                              final String targetId,
                                              final String relationshipId,
                                              final String relationshipName,
                                              final RelationshipType relationshipType)
        throws CmisObjectNotFoundException;

    /**
     * Creates a relationship described entirely by CMIS properties.
     */
    RepositoryRelationship createRelationship(final Properties properties);

    /**
     * Delete the given relationship object from the repository
     * @param relationship relationship object to delete
     */
    void deleteRelationship(final RepositoryRelationship relationship);

    /**
     * Get the relationship of the given type between two objects in the given repository
     * @param repositoryId id of the repository
     * @param sourceId id of the source object
     * @param targetId id of the target object
     * @param relationshipId id of the relationship object
     * @param relationshipType type of the relationship object
     * @return persisted relationship object
     */
    RepositoryRelationship getRelationship(final String repositoryId,
                                           final String sourceId,
                                           final String targetId,
                                           final String relationshipId,
                                           final RelationshipType relationshipType);

    /**
     * Looks up a relationship by its own id only.
     */
    RepositoryRelationship getRelationship(final String relationshipId);

    /**
     * Gets all relationship objects within the given repository
     * @param repositoryId id of the repository
     * @param objectId id of the object to get child relationships for
     * @param type type of the relationship to get
     * @param direction direction of the relationships to get (source to target or target to source)
     * @return list of relationship objects
     */
    List<RepositoryRelationship> getRelationships(final String repositoryId,
                                                  final String objectId,
                                                  final RelationshipType type,
                                                  final RelationshipDirection direction);

    /**
     * Points an existing relationship of the object at a new target.
     */
    RepositoryRelationship updateRelationship(String repositoryId,
                                              RepositoryObject object, String newTarget,
                                              String relationshipId,
                                              RelationshipType relationshipType);

    /**
     * Updates relationships still keyed by previousId so they use the current id of the object.
     * Needed after changeObjectId.
     */
    void updateSourceObjectId(String previousId, RepositoryObject object);
}

package com.galdalor.portal.contentservices.repository.dao;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.RelationshipDirection;
import com.galdalor.portal.contentservices.model.RelationshipData;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.util.List;

/**
 * Data Access Object for Relationship data
 *
 */
public interface RelationshipDao extends GenericDao<RelationshipData, Long> {

    /**
     * Returns the relationship list from source to target
     *
     * @param sourceId    Object which is the source end of the relationship
     * @param targetId    Object that is related to the source
     * @param type        Type of the relationship
     * @param direction   Expected direction for the relationship
     * @return List of all relationships of type "type" with the source and target as correspondents
     */
    List<RelationshipData> getRelationships(final String sourceId, final String targetId,
            final RelationshipType type, final RelationshipDirection direction);

    /**
     * Gets relationship between source and target
     *
     * @param source Source end of the relationship
     * @param target Target end of the relationship
     * @return The relationship between source and target
     */
    RelationshipData getRelationship(final String source, final String target);

    /**
     * Gets relationship object with a certain id
     *
     * @param relationshipId identifies the {@link RelationshipData} object
     * @return {@link RelationshipData} with id relationshipId
     */
    RelationshipData getRelationship(final String relationshipId);

    /**
     * Finds the relationship that joins a given version of the source to a given version of the
     * target with the given type.
     */
    RelationshipData getRelationship(final String source, final String sourceVersionLabel, final String target,
            final String targetVersionLabel, final RelationshipType relationshipType);

    /**
     * Links the relationship identified by sourceId to the given repository object as its source.
     */
    void updateSourceObjectId(String sourceId, RepositoryObject object);

}

package com.galdalor.portal.contentservices.repository.dao;

import com.galdalor.portal.contentservices.model.RelationshipData;
import com.galdalor.portal.contentservices.model.RelationshipType;

import java.util.List;

import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;

/**
 * Deals with the persistence of relationships.
 */
public interface RelationshipDao extends GenericDao<RelationshipData, Long> {
	/**
	 * @param pRepositoryId cannot be null
	 * @param pObjectId cannot be null, matches relations where the object can be source or target (depending on
	 * pDirection)
	 * @param pRelationshipType optional, can be null
	 * @param pDirection the {@link RelationshipDirection} denoting the direction of the relation.
	 * @return a list with resulting relations, which may be empty. Not null
	 */
	List<RelationshipData> getRelationships(String pRepositoryId, String pObjectId, RelationshipType pRelationshipType,
                                            RelationshipDirection pDirection);

	/** @return a unique relationship. */
	RelationshipData getRelationship(String pSourceId, String pTargetId);

	/**
	 * Looks up a relationship by a single id.
	 */
	RelationshipData getRelationship(String lowID);

    /**
     * Every criterion narrows the match, including the query name and the relationship type.
     */
    RelationshipData getRelationship(String pRepositoryId, String pSourceId, String pTargetId, String pQueryName,
                                     RelationshipType pRelationshipType);
}

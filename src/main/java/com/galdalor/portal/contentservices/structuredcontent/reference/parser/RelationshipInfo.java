package com.galdalor.portal.contentservices.structuredcontent.reference.parser;

import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;

/**
 * Ref Interface for TWS relationship info.
 */
public interface RelationshipInfo {
    
    /**
     * Gets the source object where the relationship originates.
     * 
     * @return Object from where the relationship was found.
     */
    RepositoryObject getSourceObject();
    
    /**
     * Gets the relationship.
     * 
     * @return Relationship instance.
     */
    RepositoryRelationship getRelationship();
    
    /**
     * Gets the relationship ID attribute.
     * 
     * @return Relationship ID.
     */
    String getRelationshipId();
    
    /**
     * Gets the relationship type.
     * 
     * @return Relationship type.
     */
    RelationshipType getRelationshipType();
}

package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.contentservices.model.RelationshipData;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Indicates a relationship object between source and target object type
 */
public final class RelationshipDataImpl implements RelationshipData {

    /**
     * Generated entity key
     */
    private Long id;

    /**
     * Relationship id
     */
    private String objectId;

    /**
     * Source object
     */
    private RepositoryObject sourceObject;

    /**
     * Target repository id
     */
    private String targetRepositoryId;

    /**
     * Target object id
     */
    private String targetObjectId;

    /**
     * Source object id
     */
    private String sourceObjectId;

    /**
     * Relationship type
     */
    private RelationshipType relationshipType;


    /**
     * Hibernate constructor
     */
    public RelationshipDataImpl() {

    }

    /**
     * Create a new relationship object
     *
     * @param relationshipId  relationship id if exist
     * @param sourceObject      source object
     * @param targetObject      target object
     * @param relationshipType  relationship type
     * @return the new relationship object
     */
    public static RelationshipDataImpl newInstance(final String relationshipId, final RepositoryObject sourceObject,
                                                   final RepositoryObject targetObject,
                                                   final RelationshipType relationshipType) {
        // The private constructor gives the relationship a random UUID; it is replaced only when a
        // relationship id is supplied. Source and target objects must be non-null.
        RelationshipDataImpl relationshipData = new RelationshipDataImpl(sourceObject, targetObject.getRepositoryId(),
                                                                         targetObject.getId(),
                                                                         relationshipType);
        if (relationshipId != null) {
            relationshipData.objectId = relationshipId;
        }
        return relationshipData;
    }

    /**
     * Create an relationshipData Object
     *
     * @param objectId       - relationshipData object id.
     * @param targetRepositoryId - repository id of the target object.
     * @param sourceObjectId - id for the source object
     * @param targetObjectId - id for the target object.
     * @param relationshipType - relationship type.
     * @return the new relationshipData object
     * @see RelationshipType
     */
    public static RelationshipData newInstance(final String objectId, final String targetRepositoryId,
                                               final String sourceObjectId,
                                               final String targetObjectId, final RelationshipType relationshipType) {
        // This factory stores ids only; the source object stays null and no UUID is generated, so
        // a null objectId remains null.
        RelationshipDataImpl relationshipData = new RelationshipDataImpl();
        relationshipData.objectId = objectId;
        relationshipData.targetRepositoryId = targetRepositoryId;
        relationshipData.sourceObjectId = sourceObjectId;
        relationshipData.targetObjectId = targetObjectId;
        relationshipData.relationshipType = relationshipType;
        return relationshipData;
    }

    @Override
    public final String getId() {
        return objectId;
    }

    @Override
    public final RepositoryObject getSourceObject() {
        return sourceObject;
    }

    @Override
    public String getTargetRepositoryId() {
        return targetRepositoryId;
    }

    @Override
    public final String getTargetObjectId() {
        return targetObjectId;
    }

    @Override
    public final String getSourceObjectId() {
        return sourceObjectId;
    }

    @Override
    public final RelationshipType getRelationshipType() {
        return relationshipType;
    }

    @Override
    public int hashCode() {
        // Hashes on objectId alone, consistent with equals.
        return new HashCodeBuilder(17, 31).append(objectId).build();
    }

    /**
     * Two relationships are equal only when their objectId values match; source, target and type
     * are not compared.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RelationshipDataImpl other = (RelationshipDataImpl) obj;
        return new EqualsBuilder().append(objectId, other.getId()).isEquals();
    }

    private RelationshipDataImpl(final RepositoryObject sourceObject, final String targetRepositoryId,
                                 final String targetObjectId,
                                 final RelationshipType relationshipType) {
        super();
        this.sourceObject = sourceObject;
        // The source id is copied from the object so it stays available without loading the source
        // again; a null source throws here.
        this.sourceObjectId = sourceObject.getId();
        this.targetRepositoryId = targetRepositoryId;
        this.targetObjectId = targetObjectId;
        this.relationshipType = relationshipType;
        // Each new relationship gets a random id, so two relationships between the same objects
        // are never equal unless an id is given.
        this.objectId = UUID.randomUUID().toString();
    }

}

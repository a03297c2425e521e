package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.contentservices.model.RelationshipData;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Implementation of the {@code RelationshipData} interface.
 * 
 */
public final class RelationshipDataImpl implements RelationshipData, Serializable {

    // CHECKSTYLE:OFF
    /** Unique id for serialization. */
    private static final long serialVersionUID = 1467724061520861041L;

    // CHECKSTYLE:ON

    /** 
     * Persistent value for objectId
     */
    private Long id;

    /**
     * Object id of the relationship.
     */
    private String objectId;

    /**
     * {@code RepositoryObject} instance that represents the source object of
     * the {@code Relationship}.
     */
    private RepositoryObject sourceObject;

    /**
     * The <i>unique</i> id of the repository, the target object of the
     * {@code Relationship} belongs to.
     */
    private String targetRepositoryId;

    /**
     * The id of the target object.
     */
    private String targetObjectId;

    /**
     * The id of the source object.
     */
    private String sourceObjectId;

    /**
     * The relationship type.
     */
    private RelationshipType relationshipType;

    /**
     * Default constructor.
     */
    public RelationshipDataImpl() {
    }

    /**
     * Static factory method for {@code RelationshipData} instances.
     * 
     * @param relationshipId
     *            the relationship id; if null, a generated one is kept
     * @param sourceObject
     *            the source object
     * @param targetObject
     *            the target object
     * @param relationshipType
     *            the type of the relationship
     * 
     * @return an instance of {@code RelationshipDataImpl}
     */
    public static RelationshipDataImpl newInstance(String relationshipId, RepositoryObject sourceObject,
            RepositoryObject targetObject, RelationshipType relationshipType) {

        // Passes null for both unused extra-data arguments. The constructor always generates a
        // random UUID id. A non-null relationshipId then replaces it.
        RelationshipDataImpl relationshipData = new RelationshipDataImpl(sourceObject, null,
                targetObject.getRepositoryId(), targetObject.getId(), null, relationshipType);
        
        if (relationshipId != null) {
            relationshipData.objectId = relationshipId;
        }

        return relationshipData;
    }

    /**
     * Static factory method for {@code RelationshipData} instances.
     * 
     * @param sourceObject
     *            the source object
     * @param sourceAdditionalData
     *            not used
     * @param targetObject
     *            the target object
     * @param targetAdditionalData
     *            not used
     * @param relationshipType
     *            the type of the relationship
     * 
     * @return an instance of {@code RelationshipDataImpl}
     */
    public static RelationshipDataImpl newInstance(RepositoryObject sourceObject, String sourceAdditionalData,
            RepositoryObject targetObject, String targetAdditionalData, RelationshipType relationshipType) {

        // Both additional-data arguments are passed through but not stored. The id is always a new
        // random UUID.
        return new RelationshipDataImpl(sourceObject, sourceAdditionalData,
                targetObject.getRepositoryId(), targetObject.getId(), targetAdditionalData, relationshipType);
    }

    public final String getId() {
        return objectId;
    }

    public final RepositoryObject getSourceObject() {
        return sourceObject;
    }

    public String getTargetRepositoryId() {
        return targetRepositoryId;
    }

    public final String getTargetObjectId() {
        return targetObjectId;
    }

    @Override
    public final RelationshipType getRelationshipType() {
        return relationshipType;
    }

    /**
     * Hash and equality depend only on objectId. Replacing the id in newInstance happens before
     * the object is handed out, so a hashed instance keeps a stable hash.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31).append(objectId).build();
    }

    public final String getSourceObjectId() {
        return this.sourceObjectId;
    }

    @Override
    public boolean equals(Object obj) {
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
        // Compares against other.getId(), which returns objectId.
        return new EqualsBuilder().append(this.objectId, other.getId()).isEquals();
    }

    /**
     * Private c-tor. Use the static factory method to create new instances.
     * 
     * @param sourceObject
     *            the source object of the new relationship
     * @param sourceAdditionalData
     *            not used
     * @param targetRepositoryId
     *            the {@code Repository} id the target object belongs to
     * @param targetObjectId
     *            the target object id
     * @param targetAdditionalData
     *            not used
     * @param relationshipType
     *            the type of the new relationship
     */
    private RelationshipDataImpl(RepositoryObject sourceObject, String sourceAdditionalData,
            String targetRepositoryId, String targetObjectId, String targetAdditionalData,
            RelationshipType relationshipType) {
        // A null sourceObject throws here. The same holds for a null targetObject in the factory
        // methods.
        this.sourceObject = sourceObject;
        this.sourceObjectId = sourceObject.getId();
        this.targetRepositoryId = targetRepositoryId;
        this.targetObjectId = targetObjectId;
        this.relationshipType = relationshipType;
        // Assigns sourceObjectId a second time with the same value as above. The result doesn't
        // change.
        this.sourceObjectId = sourceObject.getId();
        // create the globally unique id of this relationship
        this.objectId = UUID.randomUUID().toString();
    }

    private RelationshipDataImpl(String objectId) {
        this.objectId = objectId;
    }
}

package com.galdalor.portal.contentservices.structuredcontent.reference.impl;

import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceType;
import com.galdalor.portal.contentservices.structuredcontent.reference.RelationshipReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Implements a synchronizable relationship reference. State and synchronization are delegated to a
 * {@link RelationshipReferenceSynchronizer}.
 */
public class SynchronizableRelationshipReference extends AbstractReference<RelationshipReferenceSynchronizer>
        implements RelationshipReference {

    /**
     * Checks whether a full text matches a valid relationship reference.
     *
     * @param text
     *            The full text
     * @return true if the text starts with the relationship prefix and the rest contains no colon
     */
    public static boolean isRelationshipReferenceUri(String text) {
        // Anything after "rel:" with no colon passes, so "rel:" followed by a non-blank id string
        // is valid.
        return StringUtils.isNotBlank(text) && text.startsWith(uriPrefix())
                && StringUtils.containsNone(StringUtils.substringAfter(text, uriPrefix()), ":");
    }

    /**
     * Converts a relationship id to a readable uri
     *
     * @param relationshipId
     *            The relationship id
     * @return A formatted String instance with id in there
     */
    public static String convertToReferenceUri(String relationshipId) {
        // A null id gives the text "rel:null".
        return uriPrefix() + relationshipId;
    }

    /**
     * The uri prefix for relationship references.
     *
     * @return The relationship uri prefix
     */
    public static String uriPrefix() {
        return "rel:";
    }

    /**
     * Creates a new reference object by keeping a reference synchronizer instance.
     *
     * @param referenceSynchronizer
     *            The reference synchronizer which does the main part of the job (synchronizing)
     */
    public SynchronizableRelationshipReference(RelationshipReferenceSynchronizer referenceSynchronizer) {
        super(referenceSynchronizer);
    }

    /**
     * Access the relationship id of this reference
     *
     * @return A string instance with the relationship id
     */
    @Override
    public String getRelationshipId() {
        return referenceSynchronizer.getRelationshipId(this);
    }

    /**
     * Hand over relationship type to any other class
     *
     * @return A {@link RelationshipType} instance
     */
    @Override
    public RelationshipType getRelationshipType() {
        return referenceSynchronizer.getRelationshipType(this);
    }

    /**
     * Hand over relationship to any other class
     *
     * @return A {@link RepositoryRelationship} object
     */
    @Override
    public RepositoryRelationship getRelationship() {
        return referenceSynchronizer.getRelationship(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReferenceType getType() {
        return ReferenceType.RELATIONSHIP;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUriPrefix() {
        return uriPrefix();
    }

    /**
     * Triggers the synchronization process of the relationship reference through the reference synchronizer.
     */
    @Override
    public void synchronizeWithRepository() {
        referenceSynchronizer.synchronizeWithRepository(this);
    }

    /**
     * Computed hash code for a relationship which is based only on the relationship id.
     *
     * @return The hash code that was computed
     */
    @Override
    public int hashCode() {
        // The hash uses only the relationship id, which matches equals. References without an id
        // all share one hash.
        return new HashCodeBuilder()
                .append(getRelationshipId())
                .toHashCode();
    }

    /**
     * Tests for equality based on relationship ids
     *
     * @param obj
     *            The other object to compare with
     * @return true if the objects are equals, otherwise false
     */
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
        SynchronizableRelationshipReference other = (SynchronizableRelationshipReference) obj;
        // Two references with null ids are equal, even when they hold different relationship
        // objects.
        return new EqualsBuilder()
                .append(getRelationshipId(), other.getRelationshipId())
                .isEquals();
    }

    /**
     * Converts the relationship reference object to a relationship reference uri
     *
     * @return The new relationship uri
     */
    @Override
    public String toString() {
        return convertToReferenceUri(getRelationshipId());
    }

    /**
     * Hands over the source object of this reference instance from the synchronizer.
     *
     * @return A {@link RepositoryObject} instance
     */
    @Override
    public RepositoryObject getSourceObject() {
        return referenceSynchronizer.getSourceObject();
    }
}

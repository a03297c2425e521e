package com.galdalor.portal.contentservices.importexport.domain.impl;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The target of a relationship in a content bundle: the id of the referenced content, the id of
 * its repository when that is another repository than the one of the bundle (null otherwise), and
 * the id of the relationship itself.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RelationshipTarget {

    /**
     * The repository of the target; null when the target is in the repository of the source.
     */
    private String repositoryId;

    /**
     * The object id of the target.
     */
    private String contentId;

    /**
     * The object id of the relationship.
     */
    private String relationshipId;

    /**
     * For unmarshalling.
     */
    public RelationshipTarget() {
    }

    /**
     * The repository id stays null, which marks a target in the source's repository. The
     * relationship id is set later.
     */
    public RelationshipTarget(final String pContentId) {
        contentId = pContentId;
    }

    public RelationshipTarget(final String pRepositoryId, final String pContentId) {
        repositoryId = pRepositoryId;
        contentId = pContentId;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getRelationshipId() {
        return relationshipId;
    }

    /**
     * The only setter. The relationship id takes part in equals and hashCode, so it must not
     * change while the object is a key in a hash set or map.
     */
    public void setRelationshipId(final String pRelationshipId) {
        relationshipId = pRelationshipId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RelationshipTarget)) {
            return false;
        }
        final RelationshipTarget that = (RelationshipTarget) o;
        // All three fields are compared null-safely, so two targets with all fields null are
        // equal.
        return Objects.equals(repositoryId, that.repositoryId) && Objects.equals(contentId, that.contentId)
                && Objects.equals(relationshipId, that.relationshipId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repositoryId, contentId, relationshipId);
    }
}

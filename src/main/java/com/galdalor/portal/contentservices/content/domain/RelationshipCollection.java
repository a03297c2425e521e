package com.galdalor.portal.contentservices.content.domain;

import com.galdalor.portal.contentservices.model.RelationshipData;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collection for relationships and referenced objects ids.
 */
public class RelationshipCollection {

    /**
     * Both sets only ever grow, so relationships and ids gathered across several add calls build
     * up together.
     */
    private final Set<DocumentRelationship> relationships;
    private final Set<String> collectedIds;

    public static final RelationshipCollection EMPTY =
        new RelationshipCollection(Collections.unmodifiableSet(Collections.emptySet()));

    /**
     * Creates new instance.
     *
     * @param allIds
     *            pre-populated set of ids to be excluded
     */
    public RelationshipCollection(Set<String> allIds) {
        this.collectedIds = allIds;
        this.relationships = new HashSet<>();
    }

    public Set<DocumentRelationship> relationships() {
        return Collections.unmodifiableSet(relationships);
    }

    public Set<String> collectedIds() {
        return Collections.unmodifiableSet(collectedIds);
    }

    /**
     * Process list of relationships.
     * Populates the collection with relationships and collects the document ids referenced by the
     * relationships.
     *
     * @param relationshipsToAdd
     *            list of relationships to add to collection
     * @return set of new ids added to this collection; empty set if no new ids were added
     */
    public Set<String> add(List<RelationshipData> relationshipsToAdd) {


        Set<String> pendingIds = new HashSet<>();

        for (RelationshipData relationshipData : relationshipsToAdd) {

            String targetObjectId = relationshipData.getTargetObjectId();
            String sourceObjectId = relationshipData.getSourceObjectId();

            if (collectedIds.add(sourceObjectId)) {
                pendingIds.add(sourceObjectId);
            }

            if (collectedIds.add(targetObjectId)) {
                pendingIds.add(targetObjectId);
            }

            // The relationship is recorded even when both of its ends were already collected.
            // Duplicates collapse only if DocumentRelationship defines equality.
            relationships.add(
                new DocumentRelationship(
                    relationshipData.getId(),
                    relationshipData.getSourceObjectId(),
                    relationshipData.getTargetObjectId(),
                    relationshipData.getTargetRepositoryId()));

        }

        return pendingIds;
    }
}

package com.galdalor.portal.contentservices.structuredcontent.reference.impl;

import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryHelperContext;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceSynchronizable;
import com.galdalor.portal.contentservices.structuredcontent.reference.RelationshipReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

/**
 * Implements the behavior and synchronization of a relationship reference and the relationship itself. Keeps a local
 * reference of a relationship and synchronizes the reference itself.
 */
public class RelationshipReferenceSynchronizer extends
        AbstractReferenceSynchronizer<RelationshipReference> {

    /**
     * Fetches the relationship through the relationship helper when it is not set yet, moves it to the current source
     * object if that differs, and marks the reference as EXISTING.
     */
    @Override
    public void synchronizeWithRepository(RelationshipReference reference) {
        RepositoryRelationship relationship = super.getRelationship();
        if (relationship == null) {
            // A relationship set earlier takes priority, so the helper is only asked to fetch one
            // when none is held.
            relationship = context().getRelationshipHelper()
                    .fetchRelationship(reference.getRelationshipId());
        }

        // The update is skipped when the relationship or the source object is missing. A null
        // source id on the relationship would throw a NullPointerException.
        if (relationship != null
                && getSourceObject() != null
                && !getSourceObject().getId()
                        .equals(relationship.getSourceObject().getId())) {
            // Make sure the relationship relates to the same source object.
            relationship = context().getRelationshipHelper()
                    .updateRelationship(relationship.getId(), getSourceObject(),
                            relationship.getTargetRepositoryId(),
                            relationship.getTargetObjectId(),
                            relationship.getRelationshipType());
        }
        // The state is set to EXISTING even when the fetch returned null, so a missing
        // relationship still counts as existing.
        super.setRelationship(relationship);
        synchronizationState = ReferenceSynchronizable.SynchronizationState.EXISTING;
    }

    /**
     * Adapt super method to throw a CmisInvalidArgumentException when the synchronization state does not
     * apply to relationship references.
     *
     * @param synchronizationState
     *            The target synchronization state
     */
    @Override
    public void setSynchronizationState(ReferenceSynchronizable.SynchronizationState synchronizationState) {
        // NOTFOUND and UNSUPPORTED are rejected, so convertObjectReference never sees UNSUPPORTED
        // from this type.
        if (ReferenceSynchronizable.SynchronizationState.NOTFOUND.equals(synchronizationState)) {
            throw new CmisInvalidArgumentException(
                    "Illegal synchronization state NOTFOUND. Relationship references must exist unless they are marked as deleted.");
        }
        else if (ReferenceSynchronizable.SynchronizationState.UNSUPPORTED.equals(synchronizationState)) {
            throw new CmisInvalidArgumentException(
                    "Illegal synchronization state UNSUPPORTED. Relationship references do support synchronization.");
        }

        super.setSynchronizationState(synchronizationState);
    }

    /**
     * Hand over relationship to any other class
     *
     * @param reference
     *            The reference which uses this synchronizer instance.
     * @return A {@link RepositoryRelationship} object
     */
    @Override
    public RepositoryRelationship getRelationship(RelationshipReference reference) {
        return super.getRelationship();
    }

    RelationshipReferenceSynchronizer(ReferenceSynchronizationMode synchronizationMode, boolean autoSynchronize,
            RepositoryHelperContext repositoryContext) {
        this(null, synchronizationMode, autoSynchronize, repositoryContext);
    }

    RelationshipReferenceSynchronizer(String relationshipId, ReferenceSynchronizationMode synchronizationMode,
            boolean autoSynchronize, RepositoryHelperContext repositoryContext) {
        super(relationshipId, synchronizationMode, autoSynchronize, repositoryContext);
    }

}

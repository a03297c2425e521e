/*
 * Synchronizes a content reference with the repository by finding, and in FULL mode creating, the
 * relationship between the synchronizer's source object and the reference's target repository and
 * document ids. synchronizeWithRepository(reference) first settles the relationship type. It then
 * uses the relationship already held, or fetches one through the relationship helper, or tries to
 * create one, moving the synchronization state as it goes and storing any result through
 * setRelationship.
 */
package com.galdalor.portal.contentservices.structuredcontent.reference.impl;

import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryHelperContext;
import com.galdalor.portal.contentservices.structuredcontent.reference.ContentReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceSynchronizable;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;

import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

/**
 * Content reference synchronizer providing persistence level behavior and utilities.
 */
public class ContentReferenceSynchronizer extends AbstractReferenceSynchronizer<ContentReference> {

    /**
     * Set only through the setters below; the fetch and create steps read target ids from the
     * reference instead.
     */
    private String targetRepositoryId;
    private String targetId;
    
    @Override
    public void synchronizeWithRepository() {
        throw new CmisNotSupportedException("Method must be called from ObjectReference implementations.");
    }

    @Override
    public void synchronizeWithRepository(final ContentReference reference) {
        
        // Determine type of relationship supported.
        if (RelationshipType.UNDETERMINED.equals(this.relationshipType)) {
            // Runs only while the type is UNDETERMINED, so a type already set by setRelationship
            // or setRelationshipType is kept.
            this.relationshipType = determineRelationshipType(reference);
        }

        // Only supported relationship types are synchronized
        if (isSupportedRelationshipType(this.relationshipType)) {
            // Goes through the base getter, so in NONE mode this throws CmisNotSupportedException
            // before any fetch.
            RepositoryRelationship relationship = super.getRelationship();
            if (relationship == null) {
                relationship = this.tryFetchRelationship(reference);
            } else {
                // A relationship created earlier keeps its NEW state; otherwise holding a
                // relationship counts as EXISTING.
                if (!ReferenceSynchronizable.SynchronizationState.NEW.equals(this.synchronizationState)) {
                    this.synchronizationState = ReferenceSynchronizable.SynchronizationState.EXISTING;
                }
            }
            // State trace: a fetch miss sets NOTFOUND, then FULL mode creates and moves to NEW,
            // while other modes end at UNSUPPORTED with no relationship.
            if (relationship == null) {
                relationship = this.tryCreateRelationship(reference);
            } else if (!ReferenceSynchronizable.SynchronizationState.NEW.equals(this.synchronizationState)) {
                this.synchronizationState = ReferenceSynchronizable.SynchronizationState.EXISTING;
            }
            // setRelationship throws on null. The relationship is null only when creation
            // was not allowed, that is, in non-FULL mode, and is then left unset.
            if (relationship != null) {
                super.setRelationship(relationship);
            }
        }
    }

    @Override
    public RepositoryRelationship getRelationship(final ContentReference reference) {
        // Ignores the argument and applies the base getter's NONE-mode check.
        return super.getRelationship();
    }

    public String getTargetRepositoryId() {
        return this.targetRepositoryId;
    }

    public String getTargetId() {
        return this.targetId;
    }

    public void setTargetId(final String targetId) {
        this.targetId = targetId;
    }

    public void setTargetRepositoryId(final String targetRepositoryId) {
        this.targetRepositoryId = targetRepositoryId;
    }

    /**
     * Package-private, so instances are built only from within this package; the initial state is
     * set by the base constructor.
     */
    ContentReferenceSynchronizer(final ReferenceSynchronizationMode synchronizationMode,
            final boolean autoSynchronize,
            final RepositoryHelperContext repositoryContext) {

        super(synchronizationMode, autoSynchronize, repositoryContext);
    }

    private RepositoryRelationship tryFetchRelationship(final ContentReference reference) {

        RepositoryRelationship relationship;

        // Marked UNSYNCHRONIZED while the lookup runs, so if the helper throws, the state stays
        // there rather than at an earlier EXISTING.
        this.synchronizationState = ReferenceSynchronizable.SynchronizationState.UNSYNCHRONIZED;

        // Search for relationship based on target repository and document ids.
        relationship = this.context().getRelationshipHelper().fetchRelationship(this.getSourceObject(), 
                reference.getTargetRepositoryId(),
                reference.getTargetId(),
                this.relationshipType);

        if (relationship == null) {
            this.synchronizationState = ReferenceSynchronizable.SynchronizationState.NOTFOUND;
        } else {
            this.synchronizationState = ReferenceSynchronizable.SynchronizationState.EXISTING;
        }
        return relationship;
    }

    private RepositoryRelationship tryCreateRelationship(final ContentReference reference) {

        RepositoryRelationship relationship = null;

        // A missing relationship is only created in FULL synchronization mode.
        if (ReferenceSynchronizationMode.FULL.equals(super.synchronizationMode())) {

            // Create a new relationship between SC objects being related
            relationship = this.context().getRelationshipHelper().createRelationship(this.getSourceObject(),
                    reference.getTargetRepositoryId(),
                    reference.getTargetId(),
                    this.relationshipType
                    );

            // In FULL mode a create that returns nothing fails the whole synchronization with
            // CmisObjectNotFoundException instead of returning null.
            if (relationship == null) {
                throw new CmisObjectNotFoundException("Invalid reference. RepositoryRelationship for \""
                        + reference + "\" was not found and could not be created.");
            }

            // Check current synchronization state
            if (ReferenceSynchronizable.SynchronizationState.NOTFOUND.equals(
                    this.synchronizationState)) {

                // Relationship was not found, so the created one is NEW
                this.synchronizationState = ReferenceSynchronizable.SynchronizationState.NEW;
            } else {
                // Any state other than NOTFOUND at this point marks the created relationship as
                // UNSUPPORTED.
                this.synchronizationState = ReferenceSynchronizable.SynchronizationState.UNSUPPORTED;
            }
        } else {
            // Synchronization mode does not allow creating relationships.
            this.synchronizationState = ReferenceSynchronizable.SynchronizationState.UNSUPPORTED;
        }
        return relationship;
    }


}

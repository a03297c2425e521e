/*
 * Holds the state a reference synchronizer tracks for one reference: mode, auto-synchronize flag,
 * helper context, source object, relationship with its id and type, and the current
 * synchronization state. setRelationship fills id, type and source from a relationship, and
 * synchronizeWhenDeleted drops it again. Subclasses use determineRelationshipType and
 * isSupportedRelationshipType before fetching or creating a relationship in their
 * synchronizeWithRepository(reference). The no-argument synchronizeWithRepository refuses to run,
 * so synchronization goes through the reference-taking variant.
 */
package com.galdalor.portal.contentservices.structuredcontent.reference.impl;

import com.galdalor.portal.contentservices.commons.CsDocumentTypeId;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryContextAware;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryHelperContext;
import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceSynchronizable;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;

import java.util.EnumSet;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;

/**
 * Abstract class for reference synchronization implementations providing persistence level behavior and utilities.
 */
public abstract class AbstractReferenceSynchronizer<T extends ObjectReference> 
        implements ReferenceSynchronizer<T>, RepositoryContextAware<RepositoryHelperContext> {
    
    /**
     * Both specific messages begin with this general one, so all three share the same prefix.
     */
    protected static final String ERROR_PROCESSING_RELATIONSHIP = "An error occured while processing relationship.";
    protected static final String ERROR_WRONG_SYNCHRONIZATION_MODE = ERROR_PROCESSING_RELATIONSHIP
            + " Synchronization mode does not allow creating relationships.";
    protected static final String ERROR_RELATIONSHIP_NOT_FOUND = ERROR_PROCESSING_RELATIONSHIP
            + " Relationship was not found.";

    private final ReferenceSynchronizationMode synchronizationMode;

    protected String relationshipId;

    /**
     * UNDETERMINED marks a type not yet worked out; subclasses check for it to decide whether to
     * call determineRelationshipType.
     */
    protected RelationshipType relationshipType = RelationshipType.UNDETERMINED;
    
    /**
     * EXISTING is kept only when the constructor receives mode NONE; any other mode, including
     * null, switches it to UNSYNCHRONIZED.
     */
    protected ReferenceSynchronizable.SynchronizationState synchronizationState =
            ReferenceSynchronizable.SynchronizationState.EXISTING;

    private RepositoryHelperContext repositoryContext;
    
    private RepositoryObject sourceObject;
    
    private RepositoryRelationship relationship = null;

    private boolean isAutosynchronized = false;

    protected AbstractReferenceSynchronizer(final ReferenceSynchronizationMode synchronizationMode,
            final boolean autoSynchronize, final RepositoryHelperContext repositoryHelper) {

        // The context is required because subclasses reach the relationship helper through
        // context() while synchronizing.
        if (repositoryHelper == null) {
            throw new CmisInvalidArgumentException("Repository helper is missing");
        }
        this.repositoryContext = repositoryHelper;
        this.isAutosynchronized = autoSynchronize;
        this.synchronizationMode = synchronizationMode;
        if (!ReferenceSynchronizationMode.NONE.equals(synchronizationMode)) {
            this.synchronizationState = ReferenceSynchronizable.SynchronizationState.UNSYNCHRONIZED;
        }
    }
    
    /**
     * Used when the relationship id is known up front; the relationship object itself stays null
     * until setRelationship is called.
     */
    protected AbstractReferenceSynchronizer(final String relationshipId, 
            final ReferenceSynchronizationMode synchronizationMode,
            final boolean autoSynchronize, 
            final RepositoryHelperContext repositoryContext) {
        
        this(synchronizationMode, autoSynchronize, repositoryContext);
        this.relationshipId = relationshipId;
    }

    @Override
    public RelationshipType getRelationshipType() {
        return this.relationshipType;
    }

    @Override
    public void setRelationshipType(RelationshipType relationshipType) {
        this.relationshipType = relationshipType;
    }
    
    /**
     * The reference argument is ignored and the type stored on this synchronizer is returned.
     */
    @Override
    public RelationshipType getRelationshipType(final ObjectReference reference) {
        return this.relationshipType;
    }

    @Override
    public RepositoryRelationship getRelationship(final T reference) {
        return this.relationship;
    }

    @Override
    public String getRelationshipId(final T reference) {
        return this.relationshipId;
    }

    @Override
    public abstract void synchronizeWithRepository(final T reference);
    
    /**
     * Acts only when the deleted relationship equals the one held here; the relationship id and
     * type are kept, so getRelationshipId still answers after deletion.
     */
    @Override
    public void synchronizeWhenDeleted(final RepositoryRelationship deletedRelationship) {
        if (this.relationship != null && this.relationship.equals(deletedRelationship)) {
            this.synchronizationState = ReferenceSynchronizable.SynchronizationState.DELETED;
            this.relationship = null;
        }
    }

    @Override
    public ReferenceSynchronizationMode synchronizationMode() {
        return this.synchronizationMode;
    }

    @Override
    public boolean isAutoSynchronized() {
        return this.isAutosynchronized;
    }

    public void setSynchronizationState(final ReferenceSynchronizable.SynchronizationState synchronizationState) {
        this.synchronizationState = synchronizationState;
    }

    @Override
    public ReferenceSynchronizable.SynchronizationState synchronizationState() {
        return this.synchronizationState;
    }
    
    @Override
    public void setSourceObject(final RepositoryObject sourceObject) {
        this.sourceObject = sourceObject;
    }
    
    @Override
    public RepositoryObject getSourceObject() {
        return this.sourceObject;
    }

    /**
     * Copies source object, id and type from the relationship so the four fields stay consistent;
     * a null argument is rejected before any field changes.
     */
    @Override
    public void setRelationship(RepositoryRelationship relationship) {
        if (relationship == null) {
            throw new CmisInvalidArgumentException(ERROR_PROCESSING_RELATIONSHIP + " Relationship is missing.");
        }
        this.relationship = relationship;
        this.sourceObject = relationship.getSourceObject();
        this.relationshipId = relationship.getId();
        this.relationshipType = relationship.getRelationshipType();
    }

    /**
     * In NONE mode this throws instead of returning; other modes may still return null before a
     * relationship has been set.
     */
    @Override
    public RepositoryRelationship getRelationship() {
        if (ReferenceSynchronizationMode.NONE.equals(synchronizationMode())) {
            throw new CmisNotSupportedException(ERROR_WRONG_SYNCHRONIZATION_MODE);
        }
        return this.relationship;
    }

    @Override
    public String getRelationshipId() {
        return this.relationshipId;
    }
    
    /**
     * Synchronization needs the reference being synchronized, so callers must use the overload
     * that takes it.
     */
    @Override
    public void synchronizeWithRepository() {
        throw new CmisNotSupportedException("Method must be called from ObjectReference implementations.");
    }
    
    /**
     * Replaces the context after construction, with the same null rejection as the constructor.
     */
    @Override
    public void setRepositoryContext(final RepositoryHelperContext repositoryContext) {
        if (repositoryContext == null) {
            throw new CmisInvalidArgumentException("Repository helper context is missing");
        }
        this.repositoryContext = repositoryContext;
    }

    @Override
    public RepositoryHelperContext context() {
        return this.repositoryContext;
    }

    /**
     * The four excluded values are markers rather than concrete types: STRUCTURED_CONTENT passes,
     * while UNDETERMINED or INVALID fail, so ContentReferenceSynchronizer skips fetching and
     * creating for them.
     */
    protected boolean isSupportedRelationshipType(final RelationshipType relationshipType) {
        return !EnumSet.of(RelationshipType.ALL
                           , RelationshipType.INVALID
                           , RelationshipType.UNDETERMINED
                           , RelationshipType.UNSUPPORTED
                          ).contains(relationshipType);
    }

    /**
     * Utility to determine relationship type of the given reference.
     * @return relationship type of the reference.
     */
    protected RelationshipType determineRelationshipType(final ObjectReference reference) {

        // The type id comes from the relationship's source object when the reference has a
        // relationship id, else from the reference's own source object. Example: no relationship
        // id and a source of the structured content type gives STRUCTURED_CONTENT; the same with
        // no source object stays INVALID; a relationship id whose source is some other type gives
        // UNSUPPORTED.
        RelationshipType relationshipType;
        String objectTypeId = null;
        switch (reference.synchronizationState()) {
            case EXISTING :
            case NEW :
            case DELETED:
            case UNSYNCHRONIZED:
                relationshipType = RelationshipType.INVALID;
                if (reference.getRelationshipId() != null) {
                    relationshipType = RelationshipType.UNSUPPORTED;
                    objectTypeId = reference.getRelationship().getSourceObject().getObjectTypeDefinition().getId();
                } else if (reference.getSourceObject() != null) {
                    objectTypeId = reference.getSourceObject().getObjectTypeDefinition().getId();
                }
                if (CsDocumentTypeId.BB_STRUCTURED_CONTENT.value().equals(objectTypeId)) {
                    relationshipType = RelationshipType.STRUCTURED_CONTENT;
                }
                break;
            // These states map back to UNDETERMINED, so the next synchronizeWithRepository call in
            // ContentReferenceSynchronizer runs this determination again.
            case NOTFOUND:
            case UNSUPPORTED:
                relationshipType = RelationshipType.UNDETERMINED;
                break;
            default:
                relationshipType = RelationshipType.INVALID;
                break;
        }

        return relationshipType;
    }
}

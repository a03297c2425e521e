/*
 * Base for reference objects that hold a synchronizer and delegate their synchronization mode and
 * state to it. Subclasses supply the source object, the relationship and its id, the text form and
 * the synchronization step itself. The constructor decides whether that step runs at once.
 */
package com.galdalor.portal.contentservices.structuredcontent.reference.impl;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceSynchronizable;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.RelationshipInfo;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

/**
 * Abstract class for reference implementations providing persistence level behavior and utilities.
 */
public abstract class AbstractReference<T extends ReferenceSynchronizer<?>> 
        implements ReferenceSynchronizable, RelationshipInfo {

    /**
     * Non-null once construction passes the check below, and every mode and state query reads
     * through it.
     */
    protected final T referenceSynchronizer;

    /**
     * Create a new reference instance.
     * @param referenceSynchronizer - synchronizer instance implementing synchronization logic for this reference
     */
    public AbstractReference(final T referenceSynchronizer) {
        if (referenceSynchronizer == null) {
            throw new CmisInvalidArgumentException("Cannot create reference. Reference data is missing");
        }
        this.referenceSynchronizer = referenceSynchronizer;
        // The auto-synchronize call runs the subclass override before the subclass constructor
        // body has executed, so an override must rely only on state reachable through the
        // synchronizer passed here.
        if (referenceSynchronizer.isAutoSynchronized()) {
            this.synchronizeWithRepository();
        }
    }

    @Override
    public abstract RepositoryObject getSourceObject();

    @Override
    public abstract RepositoryRelationship getRelationship();

    @Override
    public abstract String getRelationshipId();

    @Override
    public abstract void synchronizeWithRepository();

    @Override
    public ReferenceSynchronizationMode synchronizationMode() {
        return this.referenceSynchronizer.synchronizationMode();
    }

    /**
     * No copy is kept, so state changes the synchronizer makes during synchronization show here at
     * once.
     */
    @Override
    public SynchronizationState synchronizationState() {
        return this.referenceSynchronizer.synchronizationState();
    }

    @Override
    public abstract String toString();

}

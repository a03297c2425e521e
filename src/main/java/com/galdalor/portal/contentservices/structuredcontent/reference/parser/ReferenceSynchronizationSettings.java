package com.galdalor.portal.contentservices.structuredcontent.reference.parser;

import com.galdalor.portal.contentservices.model.RepositoryObject;

/**
 * Interface for TWS ReferenceSynchronization settings.
 * 
 */
public interface ReferenceSynchronizationSettings {
    /**
     * Source object from where synchronization shall be started.
     * 
     * @return Source object.
     */
    RepositoryObject sourceObject();
    
    /**
     * Synchronization mode.
     * 
     * @return Synchronization mode.
     */
    ReferenceSynchronizationMode synchronizationMode();

    /**
     * Tells if synchronization is automated.
     * 
     * @return {@code true} or {@code false} depending on if synchronization
     * mode is automated.
     */
    boolean isAutoSynchronized();
    
}

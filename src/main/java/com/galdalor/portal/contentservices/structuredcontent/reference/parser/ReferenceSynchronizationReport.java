package com.galdalor.portal.contentservices.structuredcontent.reference.parser;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;

import java.util.List;

/**
 * Interface for TWS repository relationship synchronization report.
 */
public interface ReferenceSynchronizationReport {
    /**
     * Source object from where synchronization was started.
     * 
     * @return Root object.
     */
    RepositoryObject sourceObject();
    
    /**
     * Synchronization mode.
     * 
     * @return Synchronization mode.
     */
    ReferenceSynchronizationMode synchronizationModeUsed();
    
    /**
     * List of all relationships found in content instance.
     * 
     * @return All relationships.
     */
    List<RepositoryRelationship> allRelationships();
    
    /**
     * List of existing relationships found in content instance.
     * 
     * @return All existing relationships.
     */
    List<RepositoryRelationship> existingRelationships();
    
    /**
     * List of newly created relationships found in content instance.
     * 
     * @return All newly created relationships.
     */
    List<RepositoryRelationship> newRelationships();
    
    /**
     * List of deleted relationships found in content instance.
     * 
     * @return All deleted relationships.
     */
    List<String> deletedRelationshipIds();
}

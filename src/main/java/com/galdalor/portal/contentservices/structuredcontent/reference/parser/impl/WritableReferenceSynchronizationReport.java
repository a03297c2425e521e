/*
 * Adds setters to the synchronization report so the source object, mode used, relationships and
 * deleted relationship ids can be filled in during synchronization.
 */
package com.galdalor.portal.contentservices.structuredcontent.reference.parser.impl;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceSynchronizable;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationReport;
import com.google.common.collect.Multimap;

import java.util.List;

/**
 * Reference synchronization report that can be written to during synchronization.
 */
public interface WritableReferenceSynchronizationReport extends ReferenceSynchronizationReport {
    
    /**
     * Takes relationships grouped by synchronization state, and one state key may map to several
     * relationships.
     */
    void setRelationships(
            Multimap<ReferenceSynchronizable.SynchronizationState, RepositoryRelationship> relationships);

    /**
     * Sets Synchronized object.
     *
     * @param source Object to be synchronized.
     */
    void setSourceObject(RepositoryObject source);
    
    /**
     * Sets all deleted relationship ids at once, while addDeletedRelationshipId records them one
     * at a time.
     */
    void setDeletedRelationshipIds(List<String> deletedIds);
    
    void addDeletedRelationshipId(final String id);
    
    /**
     * Records the synchronization mode that was used in this run.
     */
    void setSynchronizationModeUsed(ReferenceSynchronizationMode synchronizationModeUsed);
}

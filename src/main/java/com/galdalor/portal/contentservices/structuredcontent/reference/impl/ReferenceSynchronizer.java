/*
 * Declares the contract for keeping repository relationships matched to references of one type T
 * held by a source object. It joins the synchronizable and relationship-info contracts, adds
 * lookups for each reference, and adds setters for the source object, relationship type and
 * relationship.
 */
package com.galdalor.portal.contentservices.structuredcontent.reference.impl;

import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceSynchronizable;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.RelationshipInfo;

public interface ReferenceSynchronizer<T extends ObjectReference> extends ReferenceSynchronizable, RelationshipInfo {

    @Override
    RepositoryObject getSourceObject();

    /**
     * Each of these lookups takes a single reference of the bound type, so one synchronizer can
     * answer for several references of that type.
     */
    RelationshipType getRelationshipType(final T reference);

    RepositoryRelationship getRelationship(final T reference);

    String getRelationshipId(final T reference);

    /**
     * Unlike the other per-item methods, this one receives a repository relationship instead of a
     * reference of type T.
     */
    void synchronizeWhenDeleted(final RepositoryRelationship relationship);

    /**
     * Synchronization implementation for specific reference types
     *
     * @param reference reference types to configure
     */
    void synchronizeWithRepository(T reference);

    boolean isAutoSynchronized();

    /**
     * This setter pairs with getSourceObject above; the interface itself enforces no order between
     * setting state and synchronizing.
     */
    void setSourceObject(final RepositoryObject sourceObject);

    void setRelationshipType(final RelationshipType relationshipType);

    void setRelationship(final RepositoryRelationship relationship);
}

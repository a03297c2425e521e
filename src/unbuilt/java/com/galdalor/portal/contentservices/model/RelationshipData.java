/*
 * Describes a stored link from a source object to a target object, which may sit in another
 * repository.
 */
package com.galdalor.portal.contentservices.model;

public interface RelationshipData {

    String getId();

    RepositoryObject getSourceObject();

    String getTargetRepositoryId();

    String getTargetObjectId();

    String getSourceObjectId();

    RelationshipType getRelationshipType();
}

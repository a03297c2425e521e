/*
 * Describes a relationship from a source object to a target named by a repository id and an object
 * id.
 */
package com.galdalor.portal.contentservices.model;

public interface RelationshipData {

    String getId();

    RepositoryObject getSourceObject();

    String getSourceObjectId();

    String getTargetRepositoryId();

    String getTargetObjectId();

    RelationshipType getRelationshipType();
}

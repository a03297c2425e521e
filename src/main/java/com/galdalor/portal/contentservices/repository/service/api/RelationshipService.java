/*
 * Declares how RepositoryRelationship links between objects are created, read, listed, updated and
 * deleted, each typed by a RelationshipType. It extends the OpenCMIS SPI RelationshipService, so
 * an implementation must also provide that SPI's getObjectRelationships method alongside the
 * methods here.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

/**
 * RelationshipService interface.
 */
public interface RelationshipService extends org.apache.chemistry.opencmis.commons.spi.RelationshipService {
    /**
     * The createRelationship overloads differ in how the endpoints are given: as two objects, as
     * an ancestor plus a folder id and child name, with an explicit repositoryId, by ids across
     * repositories, or as OpenCMIS Properties.
     */
    RepositoryRelationship createRelationship(RepositoryObject descendant, RepositoryObject ancestor,
                                                      RelationshipType relationshipType);

    RepositoryRelationship createRelationship(String repositoryId, RepositoryObject ancestor,
                                                      String subjectFolderId, String childname, RelationshipType relationshipType);

    RepositoryRelationship createRelationship(String repositoryId, RepositoryObject descendant,
                                                      RepositoryObject ancestor, RelationshipType relationshipType);

    /**
     * Links a source object id to a target given by repository id, entity id and name; it declares
     * CmisObjectNotFoundException, which is an unchecked OpenCMIS exception.
     */
    RepositoryRelationship createRelationship(String repositoryId, String sourceObjectId, String targetRepositoryId,
                                              String targetEntityId, String targetEntityName, RelationshipType relationshipType)
            throws CmisObjectNotFoundException;

    RepositoryRelationship createRelationship(Properties properties);

    void deleteRelationship(RepositoryRelationship relationshipItem);

    /**
     * Looks up by source id, target repository, target id and type; the overload below looks up by
     * a single objectId string.
     */
    RepositoryRelationship getRelationship(String repositoryId, String sourceObjectId, String targetRepositoryId,
                                                   String targetObjectId, RelationshipType relationshipType);

    RepositoryRelationship getRelationship(String objectId);

    /**
     * direction is the OpenCMIS RelationshipDirection enum, whose values are SOURCE, TARGET and
     * EITHER.
     */
    List<RepositoryRelationship> getRelationships(String repositoryId, String objectId,
                                                  RelationshipType relationshipType, RelationshipDirection direction);

    RepositoryRelationship updateRelationship(String relationshipId, RepositoryObject parentObject, String renameTo,
                                              String type, RelationshipType relationshipType);
}

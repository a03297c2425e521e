/*
 * Wraps a relationship service for creating, reading, updating and deleting relationships between
 * repository objects, adding argument checks in front of some calls. Creation first resolves the
 * target object through the repository service that the factory returns for the target repository
 * ID. It then hands the source and target objects to the relationship service. The other
 * operations pass their identifiers straight through, and outgoing relationships are queried in
 * the SOURCE direction using the source object's repository ID and ID.
 */
package com.galdalor.portal.contentservices.repository.structuredcontent.util;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.IncludeRelationships;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.RelationshipDirection;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.repository.protocol.cmis.impl.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;
import com.galdalor.portal.contentservices.repository.service.api.RelationshipService;
import com.galdalor.portal.contentservices.structuredcontent.util.RelationshipHelper;

import java.util.List;

public class RelationshipUtils implements RelationshipHelper {

    /**
     * Used only to resolve the target object when creating a relationship.
     */
    private final RepositoryFactory repositoryFactory;

    private final RelationshipService relationshipService;

    public RelationshipUtils(
        final RepositoryFactory repositoryFactory,
        final RelationshipService relationshipService) {
        this.repositoryFactory = repositoryFactory;
        this.relationshipService = relationshipService;
    }

    @Override
    public RepositoryRelationship createRelationship(
        final RepositoryObject sourceObject,
        final String targetRepositoryId,
        final String targetId,
        final RelationshipType relationshipType) {
        // The target is resolved before anything is created, so an unknown repository or a missing
        // target stops creation with a CMIS exception. The source object is not checked here.
        final RepositoryObject targetObject = fetchRepositoryObject(targetRepositoryId, targetId);
        if (targetObject == null) {
            throw new CmisObjectNotFoundException("The target object of the relationship was not found.");
        }
        return relationshipService
            .createRelationship(null, sourceObject, targetObject, relationshipType);
    }

    @Override
    public List<RepositoryRelationship> fetchExistingRelationships(
        final RepositoryObject sourceObject,
        RelationshipType relationshipType) {
        if (sourceObject == null) {
            throw new CmisInvalidArgumentException("Cannot retrieve relationships. Source object is missing.");
        }
        if (relationshipType == null) {
            throw new CmisInvalidArgumentException("Cannot retrieve relationships. RepositoryRelationship type is missing.");
        }
        // Only relationships in which the given object is the source are returned.
        return relationshipService.getRelationships(sourceObject.getRepositoryId(), sourceObject.getId(),
            relationshipType, RelationshipDirection.SOURCE);
    }

    @Override
    public RepositoryRelationship fetchRelationship(
        RepositoryObject sourceObject,
        String targetRepositoryId,
        String targetId,
        RelationshipType relationshipType) {
        // A null source raises CmisObjectNotFoundException here, whereas
        // fetchExistingRelationships raises CmisInvalidArgumentException for the same case.
        if (sourceObject == null) {
            throw new CmisObjectNotFoundException("The source object of the relationship was not found.");
        }
        return relationshipService.getRelationship(sourceObject.getRepositoryId(), sourceObject.getId(),
            targetRepositoryId, targetId, relationshipType);
    }

    @Override
    public <R extends RepositoryRelationship> R fetchRelationship(
        final String relationshipId) {
        // The cast is unchecked and R is erased, so a relationship of the wrong subtype fails with
        // ClassCastException at the caller's assignment, not here.
        return (R) relationshipService.getRelationship(relationshipId);
    }

    @Override
    public RepositoryRelationship updateRelationship(
        final String relationshipId,
        final RepositoryObject sourceObject,
        final String targetRepositoryId,
        final String targetId,
        final RelationshipType relationshipType) {
        // No arguments are checked here; all of them reach the service as given.
        return relationshipService.updateRelationship(relationshipId, sourceObject,
            targetRepositoryId, targetId, relationshipType);
    }

    @Override
    public void deleteRelationship(final RepositoryRelationship relationship) {
        relationshipService.deleteRelationship(relationship);
    }

    private RepositoryObject fetchRepositoryObject(final String repositoryId, String objectId) {
        // A null service from the factory is reported as an invalid argument that names the
        // repository ID.
        RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);

        if (repositoryService == null) {
            throw new CmisInvalidArgumentException("Cannot fetch repository object. Invalid repository ID: " + repositoryId);
        }
        // The object is fetched with IncludeRelationships.NONE, so its own relationships are not
        // loaded.
        return repositoryService
            .getObjectByObjectId(objectId, null, IncludeRelationships.NONE, false);
    }

}

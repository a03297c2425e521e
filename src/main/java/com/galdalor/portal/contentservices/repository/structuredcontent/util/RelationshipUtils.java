package com.galdalor.portal.contentservices.repository.structuredcontent.util;

import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.ObjectTypeDefinitionService;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;
import com.galdalor.portal.contentservices.repository.service.api.RelationshipService;
import com.galdalor.portal.contentservices.structuredcontent.util.RelationshipHelper;

import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for manipulating relationships
 *
 */
public class RelationshipUtils implements RelationshipHelper {
    /**
     * Unlike the other dependencies, this field is not final.
     */
    private ObjectTypeDefinitionService typeDefinitionService;
    private final RepositoryFactory repositoryFactory;
    private final RelationshipService relationshipService;

    /**
     * Constructor
     *
     * @param typeDefinitionService definition service
     * @param repositoryFactory     repository factory
     * @param relationshipService   relationship service
     */
    public RelationshipUtils(
        ObjectTypeDefinitionService typeDefinitionService,
        RepositoryFactory repositoryFactory,
        RelationshipService relationshipService
    ) {
        this.typeDefinitionService = typeDefinitionService;
        this.repositoryFactory = repositoryFactory;
        this.relationshipService = relationshipService;
    }

    /**
     * @param repositoryId       CMIS repository ID
     * @param relationshipTypeId CMIS type ID
     * @return Type Definition
     */
    public TypeDefinition getRelationshipType(String repositoryId, String relationshipTypeId) {
        // Blank ids are rejected before the lookup, even though repositoryId is not used in the
        // lookup itself.
        if (StringUtils.isBlank(repositoryId)) {
            throw new CmisInvalidArgumentException("Cannot get Relationship Type. Repository ID is missing.");
        }
        if (StringUtils.isBlank(relationshipTypeId)) {
            throw new CmisInvalidArgumentException("Cannot get Relationship Type. Relationship Type ID is missing.");
        }

        // The type is looked up by id alone, so repositoryId does not scope the result.
        TypeDefinitionContainer typeContainer = typeDefinitionService.getTypeById(relationshipTypeId);
        // A missing container and a container without a definition both count as not found.
        if (typeContainer != null && typeContainer.getTypeDefinition() != null) {
            return typeContainer.getTypeDefinition();
        } else {
            throw new CmisObjectNotFoundException("Repository Type Definition with ID "
                + relationshipTypeId
                + " was not found."
            );
        }
    }

    /**
     * Creates relationship from source object to target object based on relationship type
     *
     * @param sourceObject       source object in relationship
     * @param targetRepositoryId target object's repository id
     * @param targetId           target object's id
     * @param relationshipType   relationship type
     * @return newly created relationship
     */
    public RepositoryRelationship createRelationship(RepositoryObject sourceObject,
                                                     String targetRepositoryId,
                                                     String targetId,
                                                     RelationshipType relationshipType) {
        // An unknown repository id fails inside fetchRepositoryObject with
        // CmisInvalidArgumentException, before the null check below.
        RepositoryObject targetObject = fetchRepositoryObject(targetRepositoryId, targetId);
        if (targetObject == null) {
            throw new CmisObjectNotFoundException("The target object of the relationship was not found.");
        }
        // The first argument is passed as null. The source object is not null-checked here.
        return relationshipService.createRelationship(null, sourceObject, targetObject, relationshipType);
    }

    /**
     * Fetch relationships of specific relationship type for specified source object
     *
     * @param sourceObject     source object of the relationship
     * @param relationshipType relationship type
     * @return relationship of specified type rooted in source object
     */
    public List<RepositoryRelationship> fetchExistingRelationships(RepositoryObject sourceObject,
                                                                   RelationshipType relationshipType) {
        // Null arguments are rejected as invalid input, whereas fetchRelationship reports a null
        // source as not found.
        if (sourceObject == null) {
            throw new CmisInvalidArgumentException("Cannot retrieve relationships. Source object is missing.");
        }
        if (relationshipType == null) {
            throw new CmisInvalidArgumentException("Cannot retrieve relationships. RepositoryRelationship type is missing.");
        }
        // Only relationships where the given object is the source are returned.
        return relationshipService.getRelationships(
            sourceObject.getRepositoryId(),
            sourceObject.getId(),
            relationshipType,
            RelationshipDirection.SOURCE
        );
    }

    /**
     * Finds a relationships of a given type between two objects.
     *
     * @param sourceObject       source object in relationship
     * @param targetRepositoryId target object's repository id
     * @param targetId           target object's id
     * @param relationshipType   relationship type
     * @return relationship that exists between provided objects
     */
    public RepositoryRelationship fetchRelationship(RepositoryObject sourceObject,
                                                    String targetRepositoryId,
                                                    String targetId,
                                                    RelationshipType relationshipType) {
        // A null source is reported as not found, not as an invalid argument.
        if (sourceObject == null) {
            throw new CmisObjectNotFoundException("The source object of the relationship was not found.");
        }
        return relationshipService.getRelationship(sourceObject.getRepositoryId(), sourceObject.getId(),
            targetRepositoryId, targetId, relationshipType);
    }

    /**
     * Finds a relationship by id.
     *
     * @param relationshipId the uid of the relationship
     * @param <R>            expected type of the returning object
     * @return relationship with the given id
     */
    public <R extends RepositoryRelationship> R fetchRelationship(String relationshipId) {
        // This is an unchecked cast. A caller expecting the wrong subtype gets a
        // ClassCastException where the result is assigned, not here.
        return (R) relationshipService.getRelationship(relationshipId);
    }

    /**
     * Updates relationship in the data-source with new values
     *
     * @param relationshipId     identifier of existing relationship to be edited
     * @param sourceObject       source object of the relationship
     * @param targetRepositoryId repository identifier of the target object of the relationship
     * @param targetId           identifier of the target object of the relationship
     * @param relationshipType   relationship type
     * @return updated relationship
     */
    public RepositoryRelationship updateRelationship(String relationshipId,
                                                     RepositoryObject sourceObject,
                                                     String targetRepositoryId,
                                                     String targetId,
                                                     RelationshipType relationshipType) {
        return relationshipService.updateRelationship(relationshipId, sourceObject, targetRepositoryId, targetId, relationshipType);
    }

    /**
     * Deletes relationship
     *
     * @param relationship relationship
     */
    public void deleteRelationship(RepositoryRelationship relationship) {
        relationshipService.deleteRelationship(relationship);
    }

    /**
     * @param repositoryId CMIS repository id
     * @param objectId     CMIS object id
     * @return CMIS object
     */
    public RepositoryObject fetchRepositoryObject(String repositoryId, String objectId) {
        // The log event is passed along for the factory to use when the repository is missing. A
        // null service is still possible and is handled below.
        RepositoryService repositoryService = repositoryFactory.getRepositoryService(
            repositoryId,
            LogEvents.ERROR.REPO_MISSING_WHILE_FETCH_REPO
        );
        if (repositoryService == null) {
            throw new CmisInvalidArgumentException("Cannot fetch repository object. Invalid repository ID: " + repositoryId);
        } else {
            // The object is fetched without relationships, and with null and false as the
            // remaining arguments. The result may be null, and createRelationship checks for that.
            return repositoryService.getObjectByObjectId(objectId, null, IncludeRelationships.NONE, false);
        }
    }
}

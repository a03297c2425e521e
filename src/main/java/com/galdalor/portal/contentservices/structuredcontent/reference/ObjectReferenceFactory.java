package com.galdalor.portal.contentservices.structuredcontent.reference;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;

/**
 * Abstract object reference factory for reference (relationship) creation.
 *
 */
public interface ObjectReferenceFactory {

    /**
     * Create a new ContentReference from relationship representation string.
     *
     * @param referenceData
     *            - string data in fully qualified representation format
     *            "{target repo id}:{targetId}".
     * @return - new instance of ContentReference representing the relationship
     */
    ContentReference createContentReference(String referenceData);

    /**
     * Create a new ContentReference from target repository id and documentId from this repository.
     *
     * @param targetRepositoryId
     *            - target objects repository id
     * @param targetId
     *            - target objects document id
     *
     * @return - new instance of ContentReference
     */
    ContentReference createContentReference(String targetRepositoryId, String targetId);

    /**
     * Create a new ContentReference from relationship id and source object instance.
     *
     * @param relationshipId
     *            - existing relationship id. Must match relationship type determined by reference synchronization
     *            mode/type.
     * @param sourceObject
     *            - reference's source object
     * @param synchronizationMode
     *            - reference synchronization type for setting reference and relationship behavior/requirements with
     *            repository.
     * @param autosynchronize
     *            - whether reference is automatically synchronized with repository. put another way, whether
     *            relationship is established upon construction.
     * @return - the created reference
     */
    ContentReference createContentReference(String relationshipId, RepositoryObject sourceObject,
            ReferenceSynchronizationMode synchronizationMode, boolean autosynchronize);

    /**
     * Create a new ContentReference from type specific existing relationship instance.
     *
     * @param relationship
     *            - existing relationship instance. Must match relationship type determined by reference
     *            synchronization mode/type.
     * @param synchronizationMode
     *            - reference synchronization type for setting reference and relationship behavior/requirements with
     *            repository.
     * @param autosynchronize
     *            - whether reference is automatically synchronized with repository. put another way, whether
     *            relationship is established upon construction.
     * @return - the created reference
     */
    ContentReference createContentReference(RepositoryRelationship relationship,
            ReferenceSynchronizationMode synchronizationMode, boolean autosynchronize);

    /**
     * Create a new ContentReference from relationship based reference.
     *
     * @param relationshipReference
     *            - reference implementation for relationship.
     * @return - the created reference
     */
    ContentReference createContentReference(RelationshipReference relationshipReference);

    /**
     * Create a new RelationshipReference from content based reference.
     *
     * @param contentReference
     *            - reference implementation for content.
     * @return - the created reference
     */
    RelationshipReference createRelationshipReference(ContentReference contentReference);

    /**
     * Create a new RelationshipReference from relationship type and id.
     *
     * @param relationshipId
     *            - already existing relationship id. Must match relationship type determined by reference
     *            synchronization mode/type.
     * @param synchronizationMode
     *            - reference synchronization type for setting reference and relationship behavior/requirements with
     *            repository.
     * @param autosynchronize
     *            - whether reference is automatically synchronized with repository. i.e. if reference is automatically
     *            linked to relationship upon construction.
     *
     * @return - the created reference
     */
    RelationshipReference createRelationshipReference(String relationshipId,
            ReferenceSynchronizationMode synchronizationMode, boolean autosynchronize);

    /**
     * Create a new RelationshipReference from type specific existing relationship instance.
     *
     * @param relationship
     *            - existing relationship instance. Must match relationship type determined by reference
     *            synchronization mode/type.
     * @param synchronizationMode
     *            - reference synchronization type for setting reference and relationship behavior/requirements with
     *            repository
     * @param autosynchronize
     *            - whether reference is automatically synchronized with repository. i.e. if reference is automatically
     *            linked to relationship upon construction.
     * @return - the created reference
     */
    RelationshipReference createRelationshipReference(RepositoryRelationship relationship,
            ReferenceSynchronizationMode synchronizationMode, boolean autosynchronize);

    /**
     * Create a new object reference of the requested type from relationship id and source object instance.
     *
     * @param relationshipId
     *            - existing relationship id.
     * @param sourceObject
     *            - reference's source object
     * @param synchronizationMode
     *            - reference synchronization type
     * @param autoSynchronize
     *            - whether reference is automatically synchronized with repository.
     * @return - the created reference
     */
    <T extends ObjectReference> T createObjectReference(String relationshipId, RepositoryObject sourceObject,
            ReferenceSynchronizationMode synchronizationMode, boolean autoSynchronize);

    /**
     * Convert reference type to a new focal type. Retains all the reference state and behavior defining attributes such
     * as synchronization mode and type.
     *
     * @param reference
     *            - object reference to convert.
     * @param targetReferenceType
     *            - type of the object reference to convert to.
     * @return - new reference upcast to target type
     */
    <T extends ObjectReference> T convertObjectReference(ObjectReference reference, ReferenceType targetReferenceType);
}

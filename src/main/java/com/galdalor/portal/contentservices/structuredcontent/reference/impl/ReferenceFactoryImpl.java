package com.galdalor.portal.contentservices.structuredcontent.reference.impl;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryContextAware;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryHelperContext;
import com.galdalor.portal.contentservices.structuredcontent.reference.ContentReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReferenceFactory;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceSynchronizable;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceType;
import com.galdalor.portal.contentservices.structuredcontent.reference.RelationshipReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.RelationshipInfo;

import java.util.EnumSet;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Generic {@link ObjectReferenceFactory} implementation. It creates {@link RelationshipReference} and
 * {@link ContentReference} instances from reference URIs, from relationships or from other references, and checks the
 * input before doing so. The repository helper context is handed to the created synchronizers.
 */
@Component("referenceFactory")
public class ReferenceFactoryImpl implements ObjectReferenceFactory, RepositoryContextAware<RepositoryHelperContext> {

    /**
     * The repository helper context. Is passed to the reference synchronizers created by this factory.
     */
    private RepositoryHelperContext repositoryHelper;

    /**
     * Creates a reference factory instance. The factory creates content and relationship reference objects and
     * passes the repository helper context on to their synchronizers.
     *
     * @param repositoryHelper
     *            The repository helper context
     */
    @Autowired
    public ReferenceFactoryImpl(@Qualifier("repositoryHelper") RepositoryHelperContext repositoryHelper) {
        // Failing here keeps every synchronizer created later from being handed a null helper
        // context.
        if (repositoryHelper == null) {
            throw new CmisInvalidArgumentException("Repository helper is missing");
        }
        this.repositoryHelper = repositoryHelper;
    }

    /**
     * Creates a new ContentReference instance from a content reference text. No source object is set, so the
     * reference uses synchronization mode NONE.
     *
     * @param referenceUri
     *            The content reference
     * @return A new content reference instance with synchronization mode NONE
     */
    @Override
    public ContentReference createContentReference(String referenceUri) {
        // A null source object is allowed only because the mode is NONE; any other mode would fail
        // the source check.
        return createContentReference(referenceUri, null, ReferenceSynchronizationMode.NONE, false);
    }

    /**
     * Creates a new ContentReference instance from a target repository id and a target id.
     *
     * @param targetRepositoryId
     *            The target repository id
     * @param targetId
     *            The target id
     * @return A new content reference instance without source object and with synchronization mode NONE.
     */
    @Override
    public ContentReference createContentReference(String targetRepositoryId, String targetId) {
        // Builds the synchronizer directly, so no URI is parsed and neither id is checked for null
        // or blank.
        ContentReferenceSynchronizer referenceSynchronizer = createContentReferenceSynchronizer(
                ReferenceSynchronizationMode.NONE, false);
        return createContentReferenceObject(
                createSynchronizerFromContentReferenceState(targetRepositoryId, targetId, referenceSynchronizer));
    }

    /**
     * Creates a new ContentReference instance from a content source object and a reference text. It separates the
     * repository id and the target id of the reference text.
     *
     * @param referenceUri
     *            The formatted content reference
     * @param sourceObject
     *            The source object. Required unless the synchronization mode is NONE.
     * @param referenceSynchronizationMode
     *            The synchronization mode of this content reference
     * @param autoSynchronized
     *            Defines whether this reference should synchronize automatically when all data are available
     * @return A new content reference instance
     */
    @Override
    public ContentReference createContentReference(String referenceUri, RepositoryObject sourceObject,
            ReferenceSynchronizationMode referenceSynchronizationMode, boolean autoSynchronized) {
        // The URI must start with "cs:" and have text between two colons, so "cs:repo:id" passes
        // and "cs:id" fails.
        if (!SynchronizableContentReference.isContentReferenceUri(referenceUri)) {
            throw new CmisInvalidArgumentException(
                    "Cannot create content reference. Text is not a valid reference URI.");
        }

        // Modes other than NONE need a source object to resolve "@portalRepository" and to
        // synchronize against.
        if (sourceObject == null && !ReferenceSynchronizationMode.NONE.equals(referenceSynchronizationMode)) {
            throw new CmisInvalidArgumentException("Cannot create content reference. Source object is missing");
        }

        ContentReferenceSynchronizer referenceSynchronizer = createContentReferenceSynchronizer(
                referenceSynchronizationMode, autoSynchronized);
        // The source object must be set before the target repository is worked out, because that
        // lookup reads it back from the synchronizer.
        referenceSynchronizer.setSourceObject(sourceObject);

        // repository with id '@portalRepository' always points to the source object repository.
        String targetRepositoryId = extractTargetRepositoryId(referenceUri, getSourceRepositoryId(referenceSynchronizer));
        // Takes the text after the last colon, so "cs:repo:a:b" gives the target id "b".
        String targetId = extractTargetId(referenceUri);
        referenceSynchronizer.setTargetRepositoryId(targetRepositoryId);
        referenceSynchronizer.setTargetId(targetId);

        return createContentReferenceObject(referenceSynchronizer);
    }

    /**
     * Creates a new ContentReference instance from a repository relationship. With synchronization mode NONE it simply
     * takes the target repository id and target id of the relationship; otherwise the relationship is kept in the
     * synchronizer as well.
     *
     * @param relationship
     *            The relationship in a content reference
     * @param referenceSynchronizationMode
     *            The synchronization mode to create the new content reference with
     * @param autoSynchronized
     *            An indicator whether the content reference is automatic synchronized or not
     * @return A new content reference instance pointing to the target of the relationship
     */
    @Override
    public ContentReference createContentReference(RepositoryRelationship relationship,
            ReferenceSynchronizationMode referenceSynchronizationMode, boolean autoSynchronized) {
        if (relationship == null) {
            throw new CmisInvalidArgumentException(
                    "Cannot create content reference from relationship. The relationship is missing.");
        }

        String targetRepositoryId = relationship.getTargetRepositoryId();
        String targetId = relationship.getTargetObjectId();
        // Only modes other than NONE keep the relationship itself; with NONE only its target ids
        // are copied.
        if (!ReferenceSynchronizationMode.NONE.equals(referenceSynchronizationMode)) {
            ContentReferenceSynchronizer referenceSynchronizer = createContentReferenceSynchronizer(
                    referenceSynchronizationMode, autoSynchronized);
            referenceSynchronizer.setRelationship(relationship);

            return createContentReferenceObject(
                    createSynchronizerFromContentReferenceState(targetRepositoryId, targetId, referenceSynchronizer));
        } else {
            // With NONE the relationship and its source object are dropped, so the reference keeps
            // only the two target ids.
            return createContentReference(targetRepositoryId, targetId);
        }

    }

    /**
     * Creates a ContentReference instance from a RelationshipReference instance.
     *
     * @param otherReference
     *            The relationship reference instance
     * @return A new content reference instance with the same state as the relationship reference instance.
     */
    @Override
    public ContentReference createContentReference(RelationshipReference otherReference) {
        if (otherReference == null) {
            throw new CmisInvalidArgumentException(
                    "Cannot create content reference. Relationship reference is missing.");
        }

        return createContentReferenceObject(createSynchronizerFromRelationshipReference(otherReference));
    }

    /**
     * Creates a RelationshipReference instance from a ContentReference instance.
     *
     * @param otherReference
     *            The content reference instance
     * @return A new relationship reference instance with the same state as the content reference instance.
     */
    @Override
    public RelationshipReference createRelationshipReference(ContentReference otherReference) {
        if (otherReference == null) {
            throw new CmisInvalidArgumentException(
                    "Cannot create relationship reference. Content reference is missing.");
        }

        return createRelationshipReferenceObject(createSynchronizerFromContentReference(otherReference));
    }

    /**
     * Creates a new relationship reference instance by an relationship uri and a synchronization mode.
     *
     * @param referenceUri
     *            The relationship reference uri
     * @param referenceSynchronizationMode
     *            The synchronization mode
     * @param autoSynchronized
     *            Defines whether this reference should synchronize automatically
     * @return A new relationship reference instance
     */
    @Override
    public RelationshipReference createRelationshipReference(String referenceUri,
            ReferenceSynchronizationMode referenceSynchronizationMode, boolean autoSynchronized) {
        // The URI must start with "rel:" and have no colon after it, so "rel:42" passes and
        // "rel:a:b" fails.
        if (!SynchronizableRelationshipReference.isRelationshipReferenceUri(referenceUri)) {
            throw new CmisInvalidArgumentException(
                    "Cannot create relationship reference. Text is not a valid reference URI.");
        }

        String relationshipId = extractRelationshipId(referenceUri);
        RelationshipReferenceSynchronizer referenceSynchronizer = createRelationshipReferenceSynchronizer(relationshipId,
                referenceSynchronizationMode,
                autoSynchronized);
        return createRelationshipReferenceObject(referenceSynchronizer);
    }

    /**
     * Creates a new relationship reference instance by an existing relationship. With synchronization mode NONE only
     * the relationship id is kept; otherwise the relationship itself is set on the synchronizer.
     *
     * @param relationship
     *            The given repository relationship from which you want to create the reference
     * @param referenceSynchronizationMode
     *            The synchronization mode
     * @param autoSynchronized
     *            Defines whether this reference should synchronize automatically
     * @return A new relationship reference instance
     */
    @Override
    public RelationshipReference createRelationshipReference(RepositoryRelationship relationship,
            ReferenceSynchronizationMode referenceSynchronizationMode, boolean autoSynchronized) {

        if (relationship == null) {
            throw new CmisInvalidArgumentException(
                    "Cannot create relationship reference. The relationship is missing.");
        }

        RelationshipReferenceSynchronizer referenceSynchronizer;
        // With NONE only the id is kept, so a relationship with a blank id yields a synchronizer
        // with no id and no relationship.
        if (ReferenceSynchronizationMode.NONE.equals(referenceSynchronizationMode)) {
            referenceSynchronizer = createRelationshipReferenceSynchronizer(relationship.getId(),
                    referenceSynchronizationMode, autoSynchronized);
        } else {
            // The id is passed as null here; the synchronizer holds the relationship object in its
            // place.
            referenceSynchronizer = createRelationshipReferenceSynchronizer(null, referenceSynchronizationMode,
                    autoSynchronized);
            referenceSynchronizer.setRelationship(relationship);
        }
        return createRelationshipReferenceObject(referenceSynchronizer);
    }

    /**
     * Creates a new content reference synchronizer. Uses the internal repository helper context
     *
     * @param synchronizationMode
     *            The reference synchronization mode
     * @param autoSynchronized
     *            Whether the object auto synchronizes itself
     * @return A content reference synchronizer instance
     */
    public ContentReferenceSynchronizer createContentReferenceSynchronizer(
            ReferenceSynchronizationMode synchronizationMode, boolean autoSynchronized) {
        return new ContentReferenceSynchronizer(synchronizationMode, autoSynchronized, repositoryHelper);
    }

    /**
     * Creates a new relationship reference synchronizer. Uses the internal repository helper context. If the
     * relationship id is provided it will create the synchronizer with this relationship id in it.
     *
     * @param relationshipId
     *            The relationship id to create the reference synchronizer
     * @param synchronizationMode
     *            The reference synchronization mode
     * @param autoSynchronized
     *            Whether the object auto synchronizes itself
     * @return A relationship reference synchronizer instance
     */
    public RelationshipReferenceSynchronizer createRelationshipReferenceSynchronizer(String relationshipId,
            ReferenceSynchronizationMode synchronizationMode, boolean autoSynchronized) {
        // Blank ids such as "" or "  " are treated like null, so the synchronizer is created
        // without an id.
        if (StringUtils.isNotBlank(relationshipId)) {
            return new RelationshipReferenceSynchronizer(relationshipId, synchronizationMode, autoSynchronized,
                    repositoryHelper);
        } else {
            return new RelationshipReferenceSynchronizer(synchronizationMode, autoSynchronized, repositoryHelper);
        }
    }

    /**
     * Creates a new object reference instance with specific synchronization mode and auto synchronized state. If you
     * want to create a ContentReference instance, make sure that you also provide a source object in this method.
     *
     * @param referenceUri
     *            The object reference uri as string
     * @param sourceObject
     *            The source object, required when creating content reference objects
     * @param synchronizationMode
     *            The reference synchronization mode when creating the reference; NONE if null
     * @param autoSynchronized
     *            Whether the object auto synchronizes itself
     * @return A relationship reference or a content reference, depending on the reference uri
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ObjectReference> T createObjectReference(String referenceUri, RepositoryObject sourceObject,
            ReferenceSynchronizationMode synchronizationMode, boolean autoSynchronized) {

        // A null mode is treated as NONE, so callers may omit the mode.
        if (synchronizationMode == null) {
            synchronizationMode = ReferenceSynchronizationMode.NONE;
        }

        // The relationship check runs first. A URI like "rel:x" never reaches the content branch.
        if (SynchronizableRelationshipReference.isRelationshipReferenceUri(referenceUri)) {
            ObjectReference result = createRelationshipReference(referenceUri, synchronizationMode, autoSynchronized);

            // The reference is passed through the converter, so it fails if its state is
            // UNSUPPORTED or UNSYNCHRONIZED.
            return (T) convertObjectReference(result, ReferenceType.RELATIONSHIP);
        }
        else if (SynchronizableContentReference.isContentReferenceUri(referenceUri)) {
            // This check is stricter than createContentReference, which accepts a null source when
            // the mode is NONE.
            if (sourceObject == null) { throw new CmisInvalidArgumentException(
                    "Provided reference URI is a content reference and needs a source object to synchronize."); }
            ObjectReference result = createContentReference(referenceUri, sourceObject, synchronizationMode,
                    autoSynchronized);

            return (T) convertObjectReference(result, ReferenceType.CONTENT);
        }
        else {
            throw new CmisInvalidArgumentException(
                    "Cannot create object reference. Reference URI is missing or invalid.");
        }
    }

    /**
     * Converts an existing ObjectReference to another ObjectReference type.
     *
     * @param reference
     *            The reference to convert. The reference must be provided.
     * @param referenceType
     *            The target reference type you want to instantiate. The type cannot be UNKNOWN.
     * @return A instance of the new reference type which copies all base values from the provided reference
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ObjectReference> T convertObjectReference(ObjectReference reference,
            ReferenceType referenceType) {
        if (reference == null) {
            throw new CmisInvalidArgumentException("Cannot convert object reference. Reference is missing");
        }
        else if (EnumSet.of(ReferenceSynchronizable.SynchronizationState.UNSUPPORTED,
                ReferenceSynchronizable.SynchronizationState.UNSYNCHRONIZED)
                .contains(reference.synchronizationState())) {

            throw new CmisNotSupportedException(
                    "Object reference to convert either is not synchronized or does not support synchronization.");
        }
        else if (reference.getType().equals(referenceType)) { return (T) reference; }

        switch (referenceType) {
        case CONTENT:
            // The cast assumes every CONTENT target comes from a RelationshipReference, since the
            // matching type has already returned.
            ObjectReference result = createContentReference((RelationshipReference) reference);
            return (T) result;
        case RELATIONSHIP:
            // The cast assumes every RELATIONSHIP target comes from a ContentReference, for the
            // same reason.
            result = createRelationshipReference((ContentReference) reference);
            return (T) result;
        case UNKNOWN:
            throw new CmisInvalidArgumentException("Cannot convert object reference to an UNKNOWN type.");
        default:
            throw new CmisInvalidArgumentException("Cannot synchronize object. Undefined object reference type.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRepositoryContext(RepositoryHelperContext repositoryContext) {
        // A null context is rejected, so context() never returns null after construction.
        if (repositoryContext == null) { throw new CmisInvalidArgumentException(
                "Repository helper context is missing"); }
        this.repositoryHelper = repositoryContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryHelperContext context() {
        return repositoryHelper;
    }

    /**
     * Creates a new relationship reference instance from a relationship reference synchronizer.
     *
     * @param referenceSynchronizer
     *            The relationship reference synchronizer
     * @return A new relationship reference instance
     */
    RelationshipReference createRelationshipReferenceObject(RelationshipReferenceSynchronizer referenceSynchronizer) {
        return new SynchronizableRelationshipReference(referenceSynchronizer);
    }

    /**
     * Creates a new content reference instance from a content reference synchronizer.
     *
     * @param referenceSynchronizer
     *            The content reference synchronizer
     * @return A new content reference instance
     */
    ContentReference createContentReferenceObject(ContentReferenceSynchronizer referenceSynchronizer) {
        return new SynchronizableContentReference(referenceSynchronizer);
    }

    /**
     * Sets target repository and target id on an existing content reference synchronizer and re-applies its current
     * synchronization state.
     *
     * @param targetRepositoryId
     *            The target repository id
     * @param targetId
     *            The target id
     * @param referenceSynchronizer
     *            The reference in use which already is created
     * @return The given content reference synchronizer
     */
    private ContentReferenceSynchronizer createSynchronizerFromContentReferenceState(String targetRepositoryId,
            String targetId, ContentReferenceSynchronizer referenceSynchronizer) {
        referenceSynchronizer.setTargetRepositoryId(targetRepositoryId);
        referenceSynchronizer.setTargetId(targetId);
        // Writes back the state the synchronizer already reports, so it runs through the
        // setSynchronizationState override checks.
        referenceSynchronizer.setSynchronizationState(referenceSynchronizer.synchronizationState());
        return referenceSynchronizer;
    }

    /**
     * Creates a new relationship reference synchronizer from a content reference instance.
     *
     * @param otherReference
     *            The content reference instance
     * @return A new Relationship reference synchronizer instance
     */
    private RelationshipReferenceSynchronizer createSynchronizerFromContentReference(ContentReference otherReference) {
        // Only references that implement RelationshipInfo can supply a relationship. Any other
        // kind fails the check below.
        RepositoryRelationship relationship = otherReference instanceof RelationshipInfo ? otherReference
                .getRelationship() : null;

        if (relationship == null) { throw new CmisNotSupportedException(
                "Cannot convert content reference to relationship reference. No relationship was found."); }

        // Converted synchronizers are always set to auto-synchronize, whatever the original
        // reference used.
        RelationshipReferenceSynchronizer referenceSynchronizer = new RelationshipReferenceSynchronizer(
                otherReference.synchronizationMode(),
                true, repositoryHelper);
        referenceSynchronizer.setRelationship(relationship);
        referenceSynchronizer.setSourceObject(otherReference.getSourceObject());
        referenceSynchronizer.setSynchronizationState(otherReference.synchronizationState());
        return referenceSynchronizer;
    }

    /**
     * Creates a new content reference synchronizer instance from a relationship reference.
     *
     * @param otherReference
     *            The other reference to convert
     * @return A new ContentReferenceSynchronizer instance which contains the relationship, its source and target and
     *         the state of the relationship reference
     */
    private ContentReferenceSynchronizer createSynchronizerFromRelationshipReference(RelationshipReference otherReference) {
        // The cast assumes the reference extends AbstractReference; any other implementation
        // throws ClassCastException.
        RepositoryRelationship relationship = ((AbstractReference) otherReference).getRelationship();

        if (relationship == null) { throw new CmisNotSupportedException(
                "Cannot convert relationship reference to a content reference. No relationship was found."); }

        ContentReferenceSynchronizer referenceSynchronizer = new ContentReferenceSynchronizer(
                otherReference.synchronizationMode(),
                true, repositoryHelper);
        referenceSynchronizer.setRelationship(relationship);
        // The source object and target ids come from the relationship, not from the reference
        // being converted.
        referenceSynchronizer.setSourceObject(relationship.getSourceObject());
        referenceSynchronizer.setTargetRepositoryId(relationship.getTargetRepositoryId());
        referenceSynchronizer.setTargetId(relationship.getTargetObjectId());
        referenceSynchronizer.setSynchronizationState(otherReference.synchronizationState());
        return referenceSynchronizer;
    }

    /**
     * Extracts and return the target repository id of a content reference. Only does some string splitting to
     * separate the repository id from the content reference id.
     *
     * @param targetReference
     *            The target object reference
     * @param sourceRepository
     *            The source object repository id to determine the target repository
     * @return The extracted repository id
     */
    private String extractTargetRepositoryId(String targetReference, String sourceRepository) {
        // substringBetween with one separator returns the text between the first two colons, so
        // "cs:@portalRepository:x" resolves to the source repository. That result is null when no
        // source object exists.
        if ("@portalRepository".equals(
                StringUtils.substringBetween(targetReference, ":"))) { return sourceRepository; }

        return StringUtils.substringBetween(targetReference, ":");
    }

    /**
     * Extracts the target id from a content reference. Only does some string splitting to separate the
     * repository id from the content reference id.
     *
     * @param targetReference
     *            The target reference
     * @return The extracted target id
     */
    private String extractTargetId(String targetReference) {
        // Returns an empty string, not null, when the text has no colon.
        return StringUtils.substringAfterLast(targetReference, ":");
    }

    /**
     * Access the repository id of the source object from the synchronizer. If the source object is null, returns null.
     *
     * @param referenceSynchronizer
     *            The reference with the source object
     * @return The source object repository id or null if the source object is missing
     */
    private String getSourceRepositoryId(ContentReferenceSynchronizer referenceSynchronizer) {
        return referenceSynchronizer.getSourceObject() == null ? null : referenceSynchronizer.getSourceObject()
                .getRepositoryId();
    }

    /**
     * Extracts the relationship id from the relationship uri
     *
     * @param referenceUri
     *            The full relationship uri
     * @return The extracted relationship id
     */
    private String extractRelationshipId(String referenceUri) {
        if (StringUtils.isBlank(referenceUri)) { return null; }
        // Returns the whole text after "rel:", so "rel:42" gives "42".
        return StringUtils.substringAfter(referenceUri, SynchronizableRelationshipReference.uriPrefix());
    }

}

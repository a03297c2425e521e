/*
 * Keeps the references found in a content stream in step with the source object's stored
 * structured-content relationships. The calls must come in order: set the context and reference
 * factory, call beforeSynchronizationStarts, call synchronizeReference once per reference, then
 * call finalizeSynchronization. Unless the mode is NONE, the existing relationships are loaded and
 * indexed by their content and relationship reference strings. Each reference either reuses a
 * matching relationship or is built as new. In FULL mode, relationships that no reference matched
 * are deleted at the end.
 */
package com.galdalor.portal.contentservices.structuredcontent.stream.processor.impl;

import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryHelperContext;
import com.galdalor.portal.contentservices.structuredcontent.reference.ContentReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReferenceFactory;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceSynchronizable;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceType;
import com.galdalor.portal.contentservices.structuredcontent.reference.RelationshipReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationSettings;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.impl.WritableReferenceSynchronizationReport;
import com.galdalor.portal.contentservices.structuredcontent.stream.impl.StreamSynchronizationSettings;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.StreamSynchronizationStrategy;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

/**
 * Default implementation of the {@link StreamSynchronizationStrategy}
 *
 */
public class StreamSynchronizationStrategyImpl implements StreamSynchronizationStrategy {

    protected ObjectReferenceFactory objectReferenceFactory;

    private RepositoryHelperContext context;
    private StreamSynchronizationSettings synchronizationSettings;
    /**
     * Relationships grouped by the synchronization state of their reference. It is filled only in
     * FULL mode and is handed to the report in finalizeSynchronization.
     */
    private Multimap<ReferenceSynchronizable.SynchronizationState, RepositoryRelationship> relationships;
    /**
     * Starts empty and is replaced by the fetched relationships. In FULL mode each matched
     * relationship is removed, so whatever is left at finalize is deleted. For example, with
     * stored relationships A and B and a stream that only references A, B stays here and is
     * deleted.
     */
    private List<RepositoryRelationship> relationshipsToBeSynchronized;
    /**
     * Maps the content reference string built by ReferenceHelper to its relationship. If two
     * relationships give the same key, the one fetched later overwrites the earlier one.
     */
    private final Map<String, RepositoryRelationship> contentReferenceLookup;
    /**
     * Same as the content lookup, but keyed by the relationship reference string.
     */
    private final Map<String, RepositoryRelationship> relationshipReferenceLookup;

    private List<RelationshipType> processRelationshipTypes = ImmutableList.of(RelationshipType.ALL);

    public StreamSynchronizationStrategyImpl() {
        this.relationships = ArrayListMultimap.create();
        this.relationshipsToBeSynchronized = Lists.newArrayList();
        this.contentReferenceLookup = new HashMap<String, RepositoryRelationship>();
        this.relationshipReferenceLookup = new HashMap<String, RepositoryRelationship>();
    }

    /**
     * A null or empty list leaves the default of ALL in place.
     */
    public StreamSynchronizationStrategyImpl(List<RelationshipType> processRelationshipTypes) {
        this();
        if(processRelationshipTypes != null && processRelationshipTypes.size() > 0){
            this.processRelationshipTypes = processRelationshipTypes;
        }
    }

    @Override
    public void beforeSynchronizationStarts(
            ReferenceSynchronizationSettings referenceSynchronizationSettings,
            WritableReferenceSynchronizationReport synchronizationReport) {
        // Any other settings implementation fails here with a ClassCastException.
        this.synchronizationSettings = (StreamSynchronizationSettings) referenceSynchronizationSettings;
        // In NONE mode both lookups stay empty, so every reference is created as new and nothing
        // is tracked for deletion.
        if (!ReferenceSynchronizationMode.NONE.equals(synchronizationSettings.synchronizationMode())) {
            fetchExistingRelationships();
        }
    }

    @Override
    public <T extends ObjectReference> T synchronizeReference(String referenceUri, ReferenceType referenceType) {
        T synchronizedReference;

        // Switching on a null referenceType throws a NullPointerException before any case is
        // reached.
        switch (referenceType) {
            case CONTENT:
                synchronizedReference = (T) synchronizeContentReference(referenceUri);
                break;
            case RELATIONSHIP:
                synchronizedReference = (T) synchronizeRelationshipReference(referenceUri);
                break;
            case UNKNOWN:
                throw new CmisInvalidArgumentException("Cannot synchronize object reference with UNKNOWN reference type.");
            default:
                throw new CmisInvalidArgumentException("Cannot synchronize object. Undefined object reference type.");
        }

        // The removal relies on the relationship's equals method. A relationship that is not in
        // the pending list, such as one just created, is only added to the multimap.
        if (ReferenceSynchronizationMode.FULL.equals(synchronizationSettings.synchronizationMode())) {
            RepositoryRelationship relationship = synchronizedReference.getRelationship();
            relationshipsToBeSynchronized.remove(relationship);
            relationships.put(synchronizedReference.synchronizationState(), relationship);
        }

        return synchronizedReference;
    }

    @Override
    public void finalizeSynchronization(WritableReferenceSynchronizationReport synchronizationReport) {
        // The report gets the multimap before any deletion runs. It holds only the relationships
        // matched in FULL mode.
        synchronizationReport.setRelationships(relationships);
        if (ReferenceSynchronizationMode.FULL.equals(synchronizationSettings.synchronizationMode())) {
            deleteUnusedRelationships();
        }
    }

    @Override
    public void setRepositoryContext(RepositoryHelperContext context) {
        this.context = context;
    }

    @Override
    public RepositoryHelperContext context() {
        return context;
    }

    @Override
    public void setSynchronizationSettings(StreamSynchronizationSettings synchronizationSettings) {
        this.synchronizationSettings = synchronizationSettings;
    }

    @Override
    public void setReferenceFactory(ObjectReferenceFactory objectReferenceFactory) {
        this.objectReferenceFactory = objectReferenceFactory;
    }

    /**
     * Needs the context to be set first, since both the relationship helper and the reference
     * helper come from it.
     */
    private void fetchExistingRelationships() {
        relationshipsToBeSynchronized = context.getRelationshipHelper()
                .fetchExistingRelationships(synchronizationSettings.sourceObject(), RelationshipType.STRUCTURED_CONTENT);
        for (RepositoryRelationship relationship : relationshipsToBeSynchronized) {
            contentReferenceLookup.put(context.getReferenceHelper().createContentReferenceString(relationship), relationship);
            relationshipReferenceLookup.put(context.getReferenceHelper().createRelationshipReferenceString(relationship), relationship);
        }
    }

    /**
     * Runs after all references are processed, so only relationships that no reference matched are
     * left in the list.
     */
    private void deleteUnusedRelationships() {
        for (RepositoryRelationship relationship : relationshipsToBeSynchronized) {
            context.getRelationshipHelper().deleteRelationship(relationship);
        }
    }

    private ContentReference synchronizeContentReference(String referenceUri) {
        ContentReference synchronizedReference;

        // The URI is compared as-is against the content reference strings built from the existing
        // relationships.
        if (contentReferenceLookup.containsKey(referenceUri)) {
            synchronizedReference = objectReferenceFactory.createContentReference(
                    contentReferenceLookup.get(referenceUri),
                    synchronizationSettings.synchronizationMode(),
                    synchronizationSettings.isAutoSynchronized());
        } else {
            // With no match, the factory builds the reference from the URI and the source object,
            // so the new reference is tied to the object being synchronized.
            synchronizedReference = objectReferenceFactory.createContentReference(
                    referenceUri,
                    synchronizationSettings.sourceObject(),
                    synchronizationSettings.synchronizationMode(),
                    synchronizationSettings.isAutoSynchronized());
        }

        return synchronizedReference;
    }

    private RelationshipReference synchronizeRelationshipReference(String referenceUri) {
        RelationshipReference synchronizedReference;

        // The URI is compared as-is against the relationship reference strings built from the
        // existing relationships.
        if (relationshipReferenceLookup.containsKey(referenceUri)) {
            synchronizedReference = objectReferenceFactory.createRelationshipReference(
                    relationshipReferenceLookup.get(referenceUri),
                    synchronizationSettings.synchronizationMode(),
                    synchronizationSettings.isAutoSynchronized());
        } else {
            // Unlike the content case, a new relationship reference is built from the URI alone,
            // without the source object.
            synchronizedReference = objectReferenceFactory.createRelationshipReference(
                    referenceUri,
                    synchronizationSettings.synchronizationMode(),
                    synchronizationSettings.isAutoSynchronized());
        }

        return synchronizedReference;
    }
}

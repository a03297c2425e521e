package com.galdalor.portal.contentservices.structuredcontent.stream;

import com.galdalor.portal.contentservices.commons.CsDocumentTypeId;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryHelperContext;
import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReferenceFactory;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceConversionMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;
import com.galdalor.portal.contentservices.structuredcontent.stream.impl.StructuredContentStreamBuilderImpl;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.impl.StreamProcessingReportImpl;

import org.apache.chemistry.opencmis.commons.data.ContentStream;

/** This processor helps with processing Structured Content, creates {@link StructuredContentStream}'s and defines section of methods
 * which can be affected using {@link StructuredContentStreamBuilderImpl}.
 *
 */
public class StructuredContentStreamProcessor {

    /**
     * Shared with every builder this processor creates; each call makes a fresh builder, because a
     * builder holds per-stream state and is not thread safe.
     */
    private final RepositoryHelperContext repositoryHelper;
    private final ObjectReferenceFactory referenceFactory;

    /**
     * Constructor of {@link StructuredContentStreamProcessor}
     *
     * @param repositoryHelper {@link RepositoryHelperContext} passed to stream builder
     * @param referenceFactory {@link ObjectReferenceFactory} passed to stream builder
     */
    public StructuredContentStreamProcessor(RepositoryHelperContext repositoryHelper, ObjectReferenceFactory referenceFactory) {
        this.repositoryHelper = repositoryHelper;
        this.referenceFactory = referenceFactory;
    }

    /** Creates  {@link StructuredContentStreamBuilderImpl} with following default settings:
     * <ul>
     *     <li>scanning document types: none</li>
     *     <li>relationship types: ALL</li>
     *     <li>reference conversion mode: NONE</li>
     *     <li>mode: FETCH</li>
     *     <li>updating the repository object is disabled</li>
     *     <li>autoSynchronized is true (source relationships are pre-synchronized with stream)</li>
     *     <li>continueOnParseError is false</li>
     * </ul>
     *
     * @return {@link StructuredContentStreamBuilder}
     */
    public StructuredContentStreamBuilder createBuilder() {
        // Nothing is processed by this builder until processDocumentsOfType is given at least one
        // type, because build() returns the stream undecorated by processing when the type list is
        // empty.
        return new StructuredContentStreamBuilderImpl(repositoryHelper, referenceFactory);
    }

    /**
     * Runs the process over the stream, returns {@link StructuredContentStream}.
     * Operates on:
     * <ul>
     *     <li>decorated document types, only for selected document types</li>
     *     <li>structured content relationships</li>
     * </ul>
     *
     * Content refs are converted to relationship refs and a full synchronization is done,
     * updating the stream and the source repository object.
     *
     * @param source The object containing structured content stream
     * @param innerStream Decorating {@link ContentStream}
     * @param documentTypeIds a set of documents types which requires scanning
     * @return {@link StructuredContentStream}
     *
     * @see StructuredContentStreamProcessor
     */
    public StructuredContentStream processStructuredContentStream(RepositoryObject source,
                                                           ContentStream innerStream,
                                                           CsDocumentTypeId... documentTypeIds) {
        // A new builder per call keeps the per-stream state from leaking between calls. The fixed
        // report instance means build() never creates its own default report here.
        return new StructuredContentStreamBuilderImpl(repositoryHelper, referenceFactory)
            .decorateStream(source, innerStream)
            .processDocumentsOfType(documentTypeIds)
            .processRelationshipsOfType(RelationshipType.STRUCTURED_CONTENT)
            .referenceConversionMode(ReferenceConversionMode.CONVERT_CONTENTREFS)
            .referenceSynchronizationMode(ReferenceSynchronizationMode.FULL)
            .withProcessingReport(new StreamProcessingReportImpl())
            .autoSynchronized(true)
            .updateRepositoryObject(true)
            .continueOnParseError(false)
            .build();
    }

    /**
     * Runs the process over the stream, returns {@link StructuredContentStream}.
     * Operates on:
     * <ul>
     *     <li>decorated document types, only for selected document types</li>
     *     <li>structured content relationships (synchronization with stream will be done)</li>
     * </ul>
     *
     * Any relationship refs are substituted into the stream as content refs.
     *
     * @param source source object which holds reference to set of relationships
     * @param streamWrapper content stream to be processed
     * @param documentTypeIds a set of documents types which requires scanning
     * @return the processed stream
     */
    public StructuredContentStream convertRelationshipRefsToContentRefs(RepositoryObject source,
                                                           ContentStream streamWrapper,
                                                           CsDocumentTypeId... documentTypeIds) {
        // STREAM mode rewrites the content stream but never the repository object, so
        // updateRepositoryObject(true) has no effect here; only FULL mode updates the source
        // object.
        return new StructuredContentStreamBuilderImpl(repositoryHelper, referenceFactory)
            .decorateStream(source, streamWrapper)
            .processDocumentsOfType(documentTypeIds)
            .processRelationshipsOfType(RelationshipType.STRUCTURED_CONTENT)
            .referenceConversionMode(ReferenceConversionMode.CONVERT_RELATIONSHIPS)
            .referenceSynchronizationMode(ReferenceSynchronizationMode.STREAM)
            .withProcessingReport(new StreamProcessingReportImpl())
            .autoSynchronized(true)
            .updateRepositoryObject(true)
            .continueOnParseError(false)
            .build();
    }
}

/*
 * Collects settings through fluent setters into mutable fields, and build() then either wraps the
 * stream unchanged or runs the reference parser over its JSON instance. When processing runs,
 * build() fills in default strategies and a default report, obtains the JSON instance from the
 * stream (or a stream from the instance), and parses. On success it may write the instance back
 * into the stream and, in FULL mode, into the source object. If parsing reports errors, it throws
 * StructuredContentStreamProcessingException. Either decorateStream or instanceData may be called,
 * not both. Since build() overwrites instance, innerStream and processingReport, each builder
 * serves one stream.
 */
package com.galdalor.portal.contentservices.structuredcontent.stream.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.commons.CsDocumentTypeId;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryContextAware;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryHelperContext;
import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReferenceFactory;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceConversionMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParser;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParserSettings;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParserStrategy;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.impl.ReferenceParserImpl;
import com.galdalor.portal.contentservices.structuredcontent.stream.StructuredContentStream;
import com.galdalor.portal.contentservices.structuredcontent.stream.StructuredContentStreamBuilder;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.StreamProcessingReport;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.StreamProcessingStrategy;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.StreamSynchronizationStrategy;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.StructuredContentStreamProcessingException;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.impl.StreamProcessingReportImpl;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.impl.StreamProcessingStrategyImpl;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.impl.StreamSynchronizationStrategyImpl;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.impl.WritableStreamProcessingReport;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

/**
 * Default implementation of {@link StructuredContentStreamBuilder}. Implementation of builder provides option to set custom
 * {@link StreamProcessingStrategy} except of default one configured in {@link StreamProcessingStrategyImpl}.
 *
 * <p/>
 * This implementation is not thread safe, every stream should built with its own {@link StructuredContentStreamBuilder}.
 *
 */
public class StructuredContentStreamBuilderImpl implements StructuredContentStreamBuilder, RepositoryContextAware<RepositoryHelperContext> {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(StructuredContentStreamBuilderImpl.class);
    /**
     * Shared prefix for the exceptions thrown when a required argument is null.
     */
    private static final String ERROR_PROCESSING_RELATIONSHIPS = "An error occured while processing structured content relationships.";

    //dependency on context and factory

    private RepositoryHelperContext repositoryHelper;
    /**
     * Passed to every synchronization strategy, and to the default processing strategy built in
     * initializeBuildVariables.
     */
    private ObjectReferenceFactory referenceFactory;

    //build info

    private boolean decorated = false;

    //instance state

    private RepositoryObject sourceObject;
    /**
     * Holds the stream as given; replaced at build time by a stream created from the instance data
     * when it has no readable content.
     */
    private ContentStream innerStream;
    /**
     * Set by instanceData, or overwritten at build time with the JSON read from the stream.
     */
    private JsonNode instance;
    private ReferenceParserStrategy parserStrategy;
    private StreamSynchronizationStrategy synchronizationStrategy;
    private WritableStreamProcessingReport processingReport;
    /**
     * Type id strings compared with the source object's type definition id; empty means nothing is
     * processed.
     */
    private List<String> processRepositoryObjectsOfType;
    private List<RelationshipType> processRelationshipsOfType;
    private ReferenceConversionMode referenceConversionMode;
    private ReferenceSynchronizationMode referenceSynchronizationMode;
    private boolean autoSynchronized;
    private boolean continueOnParseError;
    private boolean updateRepositoryObject;
    /**
     * Set only when the stream declares a length of exactly zero, and never reset; it makes
     * build() skip processing.
     */
    private boolean isStreamWithoutContent;

    @Override
    public StructuredContentStreamBuilder decorateStream(final ContentStream innerStream) {
        // Checked before the length is inspected, which would otherwise fail on null.
        if (innerStream == null) {
            throw new CmisInvalidArgumentException(ERROR_PROCESSING_RELATIONSHIPS + " Content stream is missing.");
        }
        // An unknown length (null) counts as having content; only an explicit zero marks the
        // stream empty.
        if (innerStream.getBigLength() == null) {
            LOGGER.info("ContentStream length not provided by client. Assuming stream has content.");
        } else if (innerStream.getBigLength().compareTo(BigInteger.ZERO) == 0) {
            isStreamWithoutContent = true;
        }

        // Enforces the either/or rule with instanceData, which checks the reverse condition
        // through isDecorated().
        if (instance != null) {
            throw new CmisInvalidArgumentException("Instance data already present. Either decorate a stream or provide instance data");
        }

        this.innerStream = innerStream;
        decorated = true;

        return this;
    }

    @Override
    public StructuredContentStreamBuilder decorateStream(RepositoryObject sourceObject, ContentStream innerStream) {
        if (sourceObject == null) {
            throw new CmisInvalidArgumentException(ERROR_PROCESSING_RELATIONSHIPS + " Source object is missing.");
        }

        this.sourceObject = sourceObject;

        return decorateStream(innerStream);
    }

    @Override
    public StructuredContentStreamBuilder processDocumentsOfType(CsDocumentTypeId... documentsToProcess) {
        // A null or empty argument leaves the current list untouched. For example,
        // processDocumentsOfType() with no types keeps the default empty list, so build() returns
        // the stream unprocessed. A non-empty call replaces the list rather than appending to it.
        if (documentsToProcess != null && documentsToProcess.length > 0) {
            processRepositoryObjectsOfType = Lists.newArrayList();
            for (CsDocumentTypeId typeId : documentsToProcess) {
                processRepositoryObjectsOfType.add(typeId.value());
            }
        }

        return this;
    }

    @Override
    public StructuredContentStreamBuilder processRelationshipsOfType(RelationshipType... relationshipTypes) {
        // The builder passes this list only to the default synchronization strategy. A strategy
        // set through withSynchronizationStrategy never receives it.
        this.processRelationshipsOfType = Lists.newArrayList(relationshipTypes);
        return this;
    }

    @Override
    public StructuredContentStreamBuilder updateRepositoryObject(final boolean updateRepositoryObject) {
        // Takes effect only in FULL mode and only when a source object is set.
        this.updateRepositoryObject = updateRepositoryObject;
        return this;
    }

    @Override
    public StructuredContentStreamBuilder instanceData(final JsonNode instance) {
        if (instance == null) {
            throw new CmisInvalidArgumentException(ERROR_PROCESSING_RELATIONSHIPS + " JSON instance data is missing.");
        }
        if (isDecorated()) {
            throw new CmisInvalidArgumentException("Content stream already present. Either decorate a stream or provide instance data");
        }

        this.instance = instance;
        return this;
    }

    @Override
    public StructuredContentStreamBuilder instanceData(RepositoryObject sourceObject, JsonNode instance) {
        if (sourceObject == null) {
            throw new CmisInvalidArgumentException(ERROR_PROCESSING_RELATIONSHIPS + " Source object is missing.");
        }

        this.sourceObject = sourceObject;

        return instanceData(instance);
    }

    @Override
    public StructuredContentStreamBuilder referenceConversionMode(ReferenceConversionMode referenceConversionMode) {
        // A null argument is ignored and the previous value (by default NONE) is kept.
        if (referenceConversionMode != null) {
            this.referenceConversionMode = referenceConversionMode;
        }

        return this;
    }

    @Override
    public StructuredContentStreamBuilder referenceSynchronizationMode(ReferenceSynchronizationMode referenceSynchronizationMode) {
        // A null argument is ignored and the previous value (by default FETCH) is kept.
        if (referenceSynchronizationMode != null) {
            this.referenceSynchronizationMode = referenceSynchronizationMode;
        }

        return this;
    }

    @Override
    public StructuredContentStreamBuilder autoSynchronized(final boolean autoSynchronize) {
        this.autoSynchronized = autoSynchronize;
        return this;
    }

    @Override
    public StructuredContentStreamBuilder continueOnParseError(final boolean continueOnError) {
        this.continueOnParseError = continueOnError;
        return this;
    }

    @Override
    public StructuredContentStreamBuilder withProcessingStrategy(final StreamProcessingStrategy parserStrategy) {
        if (parserStrategy == null) {
            throw new CmisInvalidArgumentException("Parser strategy is missing.");
        }

        // The helper is injected only when the strategy has none. It is the helper held at call
        // time, so a later setRepositoryContext does not reach this strategy.
        if (parserStrategy.context() == null) {
            parserStrategy.setRepositoryContext(repositoryHelper);
        }

        this.parserStrategy = parserStrategy;
        return this;
    }

    @Override
    public StructuredContentStreamBuilder withSynchronizationStrategy(final StreamSynchronizationStrategy synchronizationStrategy) {
        if (synchronizationStrategy == null) {
            throw new CmisInvalidArgumentException("Synchronization strategy is missing.");
        }

        if (synchronizationStrategy.context() == null) {
            synchronizationStrategy.setRepositoryContext(repositoryHelper);
        }

        // Set unconditionally, replacing any factory the strategy already held.
        synchronizationStrategy.setReferenceFactory(referenceFactory); //need to set reference factory

        this.synchronizationStrategy = synchronizationStrategy;
        return this;
    }

    @Override
    public StructuredContentStreamBuilder withProcessingReport(final WritableStreamProcessingReport processingReport) {
        // Null is accepted. On the processing path a default report is created, but on the skip
        // path in build() the value is passed through as it is.
        this.processingReport = processingReport;
        return this;
    }

    @Override
    public boolean isDecorated() {
        return decorated;
    }

    @Override
    public StructuredContentStream build() {
        // Skip path: the stream is neither read nor changed, and the report is whatever was set,
        // possibly null.
        if (!shouldProcessDocument()) { //no need to process stream
            return new StructuredContentStreamImpl(sourceObject, innerStream, processingReport, isDecorated());
        }

        //initialize parse instance, parse strategy, synchronization strategy and processing report which are passed to other objects
        initializeBuildVariables();

        // Bundles conversion, synchronization and parse-error settings for the parser. It must
        // come after initializeBuildVariables, which has already loaded the instance.
        ReferenceParserSettings parserStrategySettings = new StreamProcessingSettings(sourceObject,
            referenceConversionMode,
            referenceSynchronizationMode,
            autoSynchronized,
            continueOnParseError);

        // Uses the instance, strategy and report prepared by initializeBuildVariables; calling it
        // earlier would pass nulls for those left unset.
        ReferenceParser referenceParser = ReferenceParserImpl.createParser(instance, parserStrategy, parserStrategySettings,
            processingReport, repositoryHelper);

        try {
            // The parser returns the report it filled in, which is cast back to the writable type.
            // Runtime failures propagate unchanged.
            processingReport = (WritableStreamProcessingReport) referenceParser.parseReferences();
        } catch (RuntimeException e) {
            throw e;
        }

        // With any error, nothing is written to the stream or the repository, and the error list
        // goes into the thrown exception.
        if (processingReport.processingErrors().size() == 0) { //synchronize only when no processing errors occurred

            processingReport.setProcessingSucceeded(true);

            // FULL and STREAM write the parsed instance back into the stream; FETCH and NONE leave
            // the stream as read. This happens only for decorated streams, since a standalone
            // instance has no stream of a source object.
            if ((ReferenceSynchronizationMode.FULL.equals(referenceSynchronizationMode) //incase of full
                || ReferenceSynchronizationMode.STREAM == referenceSynchronizationMode) //incase of partial synchronization
                && isDecorated()) { //only content stream of the source object can be updated

                //stream is guaranteed to not be null since decorated == true
                //update properties and contents of the stream

                repositoryHelper.getContentStreamHelper().updateContentStream(innerStream, instance);

                // Only FULL updates the source object. For example,
                // convertRelationshipRefsToContentRefs uses STREAM with the update flag set, so
                // its stream is rewritten but the object is not.
                if (ReferenceSynchronizationMode.FULL == referenceSynchronizationMode
                    && updateRepositoryObject
                    && sourceObject != null) {
                    updateRepositoryObject();
                }
            }

            // Wraps the stream as it now stands, which may be one created from the instance data.
            StructuredContentStream result = new StructuredContentStreamImpl(sourceObject, innerStream, processingReport, isDecorated());

            logStreamProcessingResult(processingReport);

            return result;
        } else {
            //parsing errors occurred, always throw exception
            throw new StructuredContentStreamProcessingException(processingReport.processingErrors());
        }
    }

    @Override
    public void setRepositoryContext(final RepositoryHelperContext repositoryHelper) {
        // Replaces the helper used by later calls. Strategies that have already received a helper
        // keep the old one.
        this.repositoryHelper = repositoryHelper;
    }

    @Override
    public RepositoryHelperContext context() {
        return repositoryHelper;
    }

    /**
     * Sets the defaults listed on createBuilder in the processor class.
     */
    public StructuredContentStreamBuilderImpl(RepositoryHelperContext repositoryHelper, ObjectReferenceFactory referenceFactory) {
        this.repositoryHelper = repositoryHelper;
        this.referenceFactory = referenceFactory;

        // Mutable so that processDocumentsOfType can replace it; while it stays empty,
        // shouldProcessDocument() returns false.
        processRepositoryObjectsOfType = Lists.newArrayList(); //no objects to process
        processRelationshipsOfType = ImmutableList.of(RelationshipType.ALL);
        referenceConversionMode = ReferenceConversionMode.NONE;
        referenceSynchronizationMode = ReferenceSynchronizationMode.FETCH;
        autoSynchronized = true;
        continueOnParseError = false;
        updateRepositoryObject = false;
    }

    /**
     * Processes only when a source object is present and its type is in the type list; without a
     * source object the content is not processed.
     */
    private boolean shouldProcessDocument() {
        // Example: after processDocumentsOfType(A), a source whose type id equals A's value and a
        // stream of null length returns true. A length of 0, or no source object as with
        // instanceData(JsonNode), returns false, so standalone instance data is never parsed.
        return !isStreamWithoutContent //process only streams with content is present
            && processRepositoryObjectsOfType.size() > 0
            && sourceObject != null
            && processRepositoryObjectsOfType.contains(sourceObject.getObjectTypeDefinition().getId());
    }

    private void initializeBuildVariables() {
        // Prefers the stream's content. If there is no stream or it yields no InputStream, a
        // stream is created from the instance data instead.
        if (innerStream != null && innerStream.getStream() != null) {
            instance = repositoryHelper.getContentStreamHelper().getJsonInstance(innerStream);
        } else { //no stream content, create a stream from the instance data
            innerStream = repositoryHelper.getContentStreamHelper().createContentStream(instance);
        }

        // Must run before the default processing strategy is created, because that strategy is
        // constructed with the synchronization strategy.
        if (synchronizationStrategy == null) {
            withSynchronizationStrategy(new StreamSynchronizationStrategyImpl(processRelationshipsOfType));
        }

        if (parserStrategy == null) {
            //default processing strategy uses the configured synchronization strategy
            StreamProcessingStrategyImpl processingStrategy = new StreamProcessingStrategyImpl(synchronizationStrategy);
            // Set here because withProcessingStrategy injects only the repository context, not the
            // factory.
            processingStrategy.setReferenceFactory(referenceFactory);
            withProcessingStrategy(processingStrategy);
        }

        if (processingReport == null) {
            withProcessingReport(new StreamProcessingReportImpl());
        }
    }

    private void updateRepositoryObject() {
        // First updates the object's stream properties from the rewritten stream, then replaces
        // its relationships with the full list from the report.
        repositoryHelper.getContentStreamHelper().updateRepositoryObjectStreamProperties(sourceObject, innerStream);
        sourceObject.setRelationships(processingReport.allRelationships());
    }

    private void logStreamProcessingResult(StreamProcessingReport processingReport) {
        // The guard avoids building the report's string form when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(processingReport.toString());
        }
    }
}

package com.galdalor.portal.contentservices.structuredcontent.stream;

import com.galdalor.portal.contentservices.commons.CsDocumentTypeId;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceConversionMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.StreamProcessingStrategy;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.StreamSynchronizationStrategy;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.impl.WritableStreamProcessingReport;
import com.fasterxml.jackson.databind.JsonNode;

import org.apache.chemistry.opencmis.commons.data.ContentStream;

/** A simple API to construct a {@link StructuredContentStream}. It is used to provide additional set of parameters
 * to the structured content processing  logic:
 * <ul>
 *     <li>synchronizationMode -
 *     default - {@link ReferenceSynchronizationMode#FETCH}</li>
 *     <li>continueOnParseError -
 *     default - false</li>
 *     <li>autoSynchronize -
 *     default - true</li>
 *     <li>processRepositoryObjectsOfType - list of repository object types to process
 *     default - empty list (no types will be processed).<br/>
 *     A stream is only processed when the type of its source object is in this list and the stream
 *     is not known to be empty (length 0)</li>
 *     <li>processRelationshipsOfType - list of relationships to process,
 *     default - {@link RelationshipType#ALL}</li>
 * </ul>
 *
 * Using these settings you can define the set of actions when you are building {@link StructuredContentStream}.
 *
 * <ul>
 *     <li>processDocumentsOfType - pass list of repository object types which should be processed. If no list provided,
 *      stream will not be processed and none of the settings will be used, decorated content stream will be returned</li>
 *     <li>processRelationshipsOfType - pass list of relationships to process.</li>
 *     <li>referenceConversionMode - @{@link ReferenceConversionMode}, default - NONE.
 *      This mode allows you to specify conversion of :
 *     <ul>
 *         <li>content references to relationship references - CONVERT_CONTENTREFS</li>
 *         <li>relationship references to content references - CONVERT_RELATIONSHIPS</li>
 *     </ul></li>
 *     <li>mode - synchronization mode @{@link ReferenceSynchronizationMode}.
 *     The following modes can be selected for building a reference-stream:
 *     <ul>
 *         <li>NONE - no synchronization is done, you need to handle by yourself synchronization
 *         of input content stream with relationships merged in the model.
 *         Content synchronization errors can happen</li>
 *         <li>STREAM - synchronize stream with relationships.</li>
 *         <li>FETCH - takes source and parses content stream. Fetches all target assets from repository
 *         based on contentIds. When the content reference does not have a corresponding target asset in the content repository,
 *         <code>null</code> is returned for this key.</li>
 *         <li>FULL - synchronizes all parsed relationships, fetches assets from repository and updates the stream.
 *         When updating the repository object is enabled, its stream properties and relationships are updated as well.</li>
 *     </ul>
 *     </li>
 * </ul>
 *
 * You can provide instance with simple method call of {@link #withProcessingStrategy(StreamProcessingStrategy)}.
 * It provides custom building strategy of the stream. It allows you do override default actions taken for specific {@link ReferenceSynchronizationMode}.
 *
 * {@link StructuredContentStreamBuilder} comes with default implementation of {@link StreamProcessingStrategy} which can be found in
 * {@link StreamProcessingStrategyImpl}
 */

public interface StructuredContentStreamBuilder {

    /**
     * Decorates content stream with a source object.
     * {@link StructuredContentStream} will contain both stream and source object with relationships.
     *
     * @param source the source object. Should not be <code>null</code>
     * @param streamWrapper a {@link ContentStream}. Should not be <code>null</code>
     * @return self
     *
     */
    StructuredContentStreamBuilder decorateStream(RepositoryObject source, ContentStream streamWrapper);

    /**
     * Decorates content stream.
     * {@link StructuredContentStream} will contain stream.
     *
     * @param streamWrapper a {@link ContentStream}. Should not be <code>null</code>
     * @return self
     *
     */
    StructuredContentStreamBuilder decorateStream(ContentStream streamWrapper);

    /** Define list of document types to process using {@link CsDocumentTypeId}.
     * Only objects matching this list will be processed.
     * Repository objects not matching this list will be returned without any modifications.
     * By default empty list of documents is provided.
     *
     * @param documentTypeIds variable length list of {@link CsDocumentTypeId}'s
     * @return self
     */
    StructuredContentStreamBuilder processDocumentsOfType(CsDocumentTypeId... documentTypeIds);

    /** Define list of relationship types to process using {@link RelationshipType}.
     * Only targets with matching relationship types will be processed.
     * Targets of other relationship types from the list will be ignored.
     * By default <b>all</b> relationship types are processed
     *
     * @param relationshipTypes variable length list of {@link RelationshipType}
     * @return self
     */
    StructuredContentStreamBuilder processRelationshipsOfType(RelationshipType... relationshipTypes);

    /** Define whether source repository object stream should be updated with properties after processing
     * It makes no sense with standalone stream processing
     *
     * @param shouldUpdate boolean flag which defines whether repository object stream should be updated
     * @return self
     */
    StructuredContentStreamBuilder updateRepositoryObject(boolean shouldUpdate);

    /**
     * Process instance data to {@link StructuredContentStream}.
     *
     * <p/><b>Note </b> standalone instance data has no source object to pick the relationships from.
     *
     * @param jsonNode with instance data. Should not be <code>null</code>.
     * @return self
     */
    StructuredContentStreamBuilder instanceData(JsonNode jsonNode);

    /**
     * Process instance data for {@link #build()} process.{@link #decorateStream(ContentStream)},{@link #decorateStream(RepositoryObject, ContentStream)} and {@link #instanceData(JsonNode)} cannot be called together,
     * because both options force type of the stream. You can build only decorated content stream, or object with JsonNode only.
     *
     * @param sourceObject the source object, should not be <code>null</code>
     * @param instance the instance data, should not be <code>null</code>
     * @return self
     *
     */
    StructuredContentStreamBuilder instanceData(RepositoryObject sourceObject, JsonNode instance);


    /**
     * Define the {@link ReferenceConversionMode} for build operation. Conversion allows you to convert content references to relationship references and backward.
     * By default NONE conversion is provided ({@link ReferenceConversionMode#NONE})
     *
     * @param referenceConversionMode {@link ReferenceConversionMode}
     * @return self
     */
    StructuredContentStreamBuilder referenceConversionMode(ReferenceConversionMode referenceConversionMode);

    /**
     * Definitions on how to synchronize stream with source object part of the stream. In case of standalone instance data there is no source object relationships.
     * By default {@link ReferenceSynchronizationMode#FETCH} is used.
     *
     * @param mode {@link ReferenceSynchronizationMode}
     * @return self
     */
    StructuredContentStreamBuilder referenceSynchronizationMode(ReferenceSynchronizationMode mode);

    /**
     * When this option is enabled we already have all targets merged in the model, so we do not need to fetch anything.
     * Source is a single source of truth.
     * By default it is enabled.
     *
     * @param autoSynchronize boolean flag
     * @return self
     */
    StructuredContentStreamBuilder autoSynchronized(boolean autoSynchronize);

    /**
     * Whether parsing continues when a parse error occurs. By default false.
     *
     * @param continueOnError boolean flag
     * @return self
     */
    StructuredContentStreamBuilder continueOnParseError(boolean continueOnError);

    /**
     * Define {@link StreamProcessingStrategy strategy} to be used when {@link StructuredContentStream} is built.
     * Strategy should not be <code>null</code>.
     *
     * <p><b>Note</b> If no strategy is set, the default implementation is used when the stream is built.</p>
     *
     * @param strategy according to strategy the {@link StructuredContentStream} is built
     * @return self
     *
     */
    StructuredContentStreamBuilder withProcessingStrategy(StreamProcessingStrategy strategy);

    /**
     * Define {@link StreamSynchronizationStrategy strategy} to be used when {@link StructuredContentStream} is built.
     * Strategy should not be <code>null</code>.
     *
     * <p><b>Note</b> If no strategy is set, the default implementation is used when the stream is built.</p>
     *
     * @param strategy according to strategy the {@link StructuredContentStream} is built
     * @return self
     *
     */
    StructuredContentStreamBuilder withSynchronizationStrategy(StreamSynchronizationStrategy strategy);

    /**
     * Define {@link WritableStreamProcessingReport} to be used when {@link StructuredContentStream} is built.
     * It does not need to be set explicitly; when missing, a default report is created when the stream is processed.
     *
     * @param report according to report the {@link StructuredContentStream} is built
     * @return self
     *
     */
    StructuredContentStreamBuilder withProcessingReport(WritableStreamProcessingReport report);

    /**
     * Returns whether current object is decorated content stream or input / result content stream for standalone processing.
     * For decorated content stream it returns true.
     *
     * @return true in case decorated content stream, false otherwise
     */
    boolean isDecorated();

    /**
     * @return A {@link StructuredContentStream}.
     *
     */
    StructuredContentStream build();


}

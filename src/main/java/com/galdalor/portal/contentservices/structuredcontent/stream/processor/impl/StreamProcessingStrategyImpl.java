/*
 * Drives reference handling for a JSON content stream on behalf of a reference parser.
 * beforeParsingStarts takes the settings and passes them to the report and the synchronization
 * strategy, and isReference picks the text nodes that name a known reference type. Each
 * parseReference call synchronizes, optionally converts and rewrites one reference, and
 * afterParsingComplete lets the synchronization strategy finish. setRepositoryContext and
 * setReferenceFactory must be called before parsing, and beforeParsingStarts before any
 * parseReference, because these paths read the context, factory and settings without checks. One
 * report object is cast to both the stream processing and the synchronization report interfaces,
 * so it must implement both.
 */
package com.galdalor.portal.contentservices.structuredcontent.stream.processor.impl;

import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryContextAware;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryHelperContext;
import com.galdalor.portal.contentservices.structuredcontent.reference.ContentReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReferenceFactory;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceType;
import com.galdalor.portal.contentservices.structuredcontent.reference.RelationshipReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceConversionMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParseResult;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParserSettings;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.impl.WritableReferenceParserReport;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.impl.WritableReferenceSynchronizationReport;
import com.galdalor.portal.contentservices.structuredcontent.stream.impl.StreamProcessingSettings;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.StreamProcessingStrategy;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.StreamSynchronizationStrategy;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class StreamProcessingStrategyImpl implements StreamProcessingStrategy, 
                                               RepositoryContextAware<RepositoryHelperContext>{

    /**
     * Required at construction and never replaced; every synchronize and finalize step is
     * delegated to it.
     */
    private final StreamSynchronizationStrategy synchronizationStrategy;
    private RepositoryHelperContext context;
    /**
     * Set by beforeParsingStarts or setParserSettings, with the later call winning; the conversion
     * and rewrite decisions read it again for each reference.
     */
    private StreamProcessingSettings processingSettings;
    private ObjectReferenceFactory referenceFactory;
    
    public StreamProcessingStrategyImpl( StreamSynchronizationStrategy synchronizationStrategy ){
        if (synchronizationStrategy == null) {
            throw new CmisInvalidArgumentException("Cannot process content stream. Stream synchronization strategy is missing");
        }
        this.synchronizationStrategy = synchronizationStrategy;
    }
    
    
    @Override
    public void beforeParsingStarts ( JsonNode instance, ReferenceParserSettings referenceParserSettings , WritableReferenceParserReport processingReport) {
        // The casts require StreamProcessingSettings and a report implementing both
        // WritableStreamProcessingReport and WritableReferenceSynchronizationReport, otherwise
        // ClassCastException; the settings are stored first because registerParserSettings reads
        // them.
        this.processingSettings = (StreamProcessingSettings)referenceParserSettings;
        registerParserSettings((WritableStreamProcessingReport)processingReport);
        this.synchronizationStrategy.beforeSynchronizationStarts(this.processingSettings, (WritableReferenceSynchronizationReport)processingReport);
    }
    @Override
    public boolean isReference ( JsonNode instanceNode ) {
        // Only textual nodes qualify, so numbers, objects and arrays are never references; a
        // string counts when the context's reference helper classifies it as anything other than
        // UNKNOWN.
        return instanceNode.isTextual() &&
               !ReferenceType.UNKNOWN.equals(this.context.getReferenceHelper().checkReferenceType(instanceNode.textValue()));
    }
    
    @Override
    public ReferenceParseResult<?> parseReference ( ObjectNode parentObject, String fieldKey, String referenceUri, ReferenceType referenceType, WritableReferenceParserReport processingReport ) {
        // The synchronization strategy turns the URI into a reference object first, and the
        // conversion step then works on that object.
        ObjectReference originalReference = this.synchronizationStrategy.synchronizeReference(referenceUri, referenceType);
        ReferenceProcessingResult<?> referenceProcessingResult = processReference(originalReference, referenceType);
        // The field is rewritten only under FULL or STREAM synchronization and only when the
        // reference changed; in other modes the report still records the conversion, but the
        // stream keeps the original text. Example: with CONVERT_CONTENTREFS and STREAM, a content
        // reference in a field is replaced by the toString of its relationship form.
        if ((ReferenceSynchronizationMode.FULL.equals(this.processingSettings.synchronizationMode()) || 
             ReferenceSynchronizationMode.STREAM == this.processingSettings.synchronizationMode() ) 
            && referenceProcessingResult.isConverted()) {
            
            String convertedReference = referenceProcessingResult.getConvertedReference().toString();
            // The converted reference's toString is what gets written, so it has to produce the
            // textual reference form.
            parentObject.put(fieldKey, JsonNodeFactory.instance.textNode(convertedReference));
        }
        // The report is updated after any rewrite, for both changed and unchanged references.
        processingReport.updateParserStatus(referenceProcessingResult);
        return referenceProcessingResult;
    }
    
    @Override
    public ReferenceParseResult<?> parseReference ( ArrayNode parentArray, int arrayElementIndex, String referenceUri, ReferenceType referenceType, WritableReferenceParserReport processingReport ) {
        // Same steps as the object-field overload, but the replacement goes into the slot at
        // arrayElementIndex through set, which keeps the array's length and element order.
        ObjectReference originalReference = this.synchronizationStrategy.synchronizeReference(referenceUri, referenceType);
        ReferenceProcessingResult<?> referenceProcessingResult = processReference(originalReference, referenceType);
        if ((ReferenceSynchronizationMode.FULL == this.processingSettings.synchronizationMode() ||
             ReferenceSynchronizationMode.STREAM == this.processingSettings.synchronizationMode()) && 
             referenceProcessingResult.isConverted()) {
            
            String convertedReferenceUri = referenceProcessingResult.getConvertedReference().toString();
            parentArray.set(arrayElementIndex, JsonNodeFactory.instance.textNode(convertedReferenceUri));
        }
        processingReport.updateParserStatus(referenceProcessingResult);
        return referenceProcessingResult;
    }
    
    @Override
    public void afterParsingComplete ( WritableReferenceParserReport parserReport ) {
        // The cast requires the parser report to be a WritableReferenceSynchronizationReport.
        synchronizationStrategy.finalizeSynchronization((WritableReferenceSynchronizationReport)parserReport);
    }
    
    @Override
    public void setParserSettings ( ReferenceParserSettings parserSettings ) {
        // Null or any other settings type is rejected with CmisInvalidArgumentException, and the
        // previous settings stay in place.
        if (parserSettings != null && parserSettings instanceof StreamProcessingSettings) {
            this.processingSettings = (StreamProcessingSettings)parserSettings;
        } else {
            throw new CmisInvalidArgumentException("Stream processing settings are missing.");
        }
    }
    
    @Override
    public void setRepositoryContext ( RepositoryHelperContext context ) {
        this.context = context;
    }
    
    public void setReferenceFactory ( ObjectReferenceFactory referenceFactory ) {
        this.referenceFactory = referenceFactory;
    }
    
    @Override
    public RepositoryHelperContext context () {
        return this.context;
    }
    
        
    /**
     * Dispatches on the reference type given by the parser, not on the object's runtime class;
     * CONTENT and RELATIONSHIP are handled, and any other type yields null.
     */
    private ReferenceProcessingResult<?> processReference ( ObjectReference originalReference, ReferenceType referenceType ) {
        ReferenceProcessingResult<?> referenceInfo = null;
        if (ReferenceType.CONTENT.equals(referenceType)) {
            // The cast requires the synchronized object for a CONTENT type to be a
            // ContentReference.
            referenceInfo = processContentReference((ContentReference)originalReference);
        } else if (ReferenceType.RELATIONSHIP.equals(referenceType)) {
            referenceInfo = processRelationshipReference((RelationshipReference)originalReference);
        }
        return referenceInfo;
    }
    
    /**
     * A content reference becomes a relationship reference only in CONVERT_CONTENTREFS mode;
     * otherwise the original object is passed as both original and converted, so the result
     * reports no conversion.
     */
    private ReferenceProcessingResult<?> processContentReference ( ContentReference originalReference ) {
        ObjectReference convertedReference = originalReference;
        if (ReferenceConversionMode.CONVERT_CONTENTREFS.equals(this.processingSettings.referenceConversionMode())) {
            convertedReference = this.referenceFactory.convertObjectReference(originalReference, ReferenceType.RELATIONSHIP);
        }
        return new ReferenceProcessingResult<ContentReference>(
                originalReference, 
                convertedReference, 
                this.processingSettings.referenceConversionMode(),
                this.processingSettings.synchronizationMode());
        
    }
    
    /**
     * Mirrors the content case: a relationship reference becomes a content reference only in
     * CONVERT_RELATIONSHIPS mode, and in any other mode it is passed through unchanged.
     */
    private ReferenceProcessingResult<?> processRelationshipReference( RelationshipReference originalReference) {
        ObjectReference convertedReference = originalReference;
        if (ReferenceConversionMode.CONVERT_RELATIONSHIPS.equals(this.processingSettings.referenceConversionMode())) {
            convertedReference = this.referenceFactory.convertObjectReference(originalReference, ReferenceType.CONTENT);
        }
        return new ReferenceProcessingResult<RelationshipReference>(
                originalReference, 
                convertedReference, 
                this.processingSettings.referenceConversionMode(),
                this.processingSettings.synchronizationMode());
    }


    /**
     * Copies the source object and both modes from the current settings onto the report so that it
     * describes the run; a null report is skipped.
     */
    private void registerParserSettings ( WritableStreamProcessingReport parserReport ) {
        if (parserReport!= null) {
            parserReport.setSourceObject(this.processingSettings.sourceObject());
            parserReport.setSynchronizationModeUsed(this.processingSettings.synchronizationMode());
            parserReport.setConversionModeUsed(this.processingSettings.referenceConversionMode());
        }
    }
}

package com.galdalor.portal.contentservices.structuredcontent.stream.impl;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceConversionMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParserSettings;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;

/**
 * Contains settings for the reference parser used in structured content stream processing.
 */
public class StreamProcessingSettings extends StreamSynchronizationSettings implements ReferenceParserSettings {

    private final ReferenceConversionMode referenceConversionMode;
    private final boolean continueOnParseError;

    /**
     * Constructs object for building processing settings.
     *
     * @param sourceObject the objects with relationships to synchronize
     * @param referenceConversionMode the strategy to use for conversion of relationship references into content
     *                                references and backward
     * @param referenceSynchronizationMode the strategy to use for synchronize references when parsing stream
     * @param useAutoSynchronization whether to rely on source object relationship or not
     * @param continueOnParseError whether to continue parsing if errors are encountered
     *
     */
    public StreamProcessingSettings(RepositoryObject sourceObject,
                                    ReferenceConversionMode referenceConversionMode,
                                    ReferenceSynchronizationMode referenceSynchronizationMode,
                                    boolean useAutoSynchronization,
                                    boolean continueOnParseError) {
        // Passes the source object through so the parser can read its relationships; the source
        // object may be null for standalone instance data.
        super(sourceObject, referenceSynchronizationMode, useAutoSynchronization);
        this.referenceConversionMode = referenceConversionMode;
        this.continueOnParseError = continueOnParseError;
    }

    /**
     * Returned as set by the builder, which never stores null here: a null mode passed to the
     * builder keeps the previous value, NONE by default.
     */
    public ReferenceConversionMode referenceConversionMode() {
        return referenceConversionMode;
    }

    /**
     * When false, the first parse error fails processing; any error left in the report makes
     * build() throw instead of returning a stream.
     */
    @Override
    public boolean continueOnParseError() {
        return continueOnParseError;
    }
}

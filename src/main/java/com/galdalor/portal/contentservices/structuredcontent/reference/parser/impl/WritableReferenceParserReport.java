package com.galdalor.portal.contentservices.structuredcontent.reference.parser.impl;

import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParseResult;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParserReport;

/**
 * Reference parser report that can be written to during parsing.
 */
public interface WritableReferenceParserReport extends ReferenceParserReport {
    
    /**
     * Updates the report with the information from the parse result.
     * @param parseResult Parsing result.
     */
    void updateParserStatus(final ReferenceParseResult<?> parseResult);
    
    /**
     * Adds an error to the parsing report.
     * @param processingError Error that occurred during parsing.
     */
    void addError(final RuntimeException processingError);

    /**
     * Sets number of references processed in this parsing run.
     * @param referencesProcessed Number of references processed.
     */
    void setReferencesProcessed(final int referencesProcessed);

    /**
     * Sets status that tells whether all references were processed successfully or not.
     * @param processingSucceeded Set to {@code true} if all reference were processed and conversion was a success.
     */
    void setProcessingSucceeded(final boolean processingSucceeded);
}

package com.galdalor.portal.contentservices.structuredcontent.reference.parser;

import java.util.List;

/**
 * Reference parser report. Contains information about the reference parsing process. Various parsing results are
 * summarized or collected into the report object.
 */
public interface ReferenceParserReport {

    /**
     * Tells whether all references were processed ({@code true}) successfully or if there were any
     * errors ({@code false}).
     * @return {@code true} if all references were processed successfully.
     */
    boolean processingSucceeded();

    /**
     * Tells how many references were found and processed in the parsing process.
     * @return Number of references found during parsing process. Returns 0 if no references were found.
     */
    int referencesProcessed();

    /**
     * All errors that occurred during parsing. Used if {@link ReferenceParserSettings#continueOnParseError()} is set to
     * {@code true}.
     * @return All errors that occurred during parsing.
     */
    List<RuntimeException> processingErrors();
}

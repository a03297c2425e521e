package com.galdalor.portal.contentservices.structuredcontent.reference.parser;

/**
 * Reference parser settings interface.
 */
public interface ReferenceParserSettings {

    /**
     * Defines how reference parser handles the reference parse errors. If parser has been configured to parse entire
     * structures (instances), parse errors are usually not critical for a single reference, so processing can be
     * continued and reference parsing error is reported after successful processing.
     * @return {@code true} if parser should continue on parse error
     */
    boolean continueOnParseError();
}

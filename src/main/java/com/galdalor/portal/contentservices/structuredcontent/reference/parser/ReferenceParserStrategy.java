package com.galdalor.portal.contentservices.structuredcontent.reference.parser;

import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceType;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.impl.WritableReferenceParserReport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Reference parser strategy. Implementations of this interface define how found reference instances are processed. By
 * strategy implementations different processing types and operations can be configured by passing appropriate parser
 * implementation and options to the parser.
 */
public interface ReferenceParserStrategy {
    /**
     * Called just before parsing starts.
     * @param instance reference for the parsed instance
     * @param parserSettings reference to defined parser settings for this implementation
     * @param writableReferenceParserReport output report instance this implementation must write its report data into
     */
    void beforeParsingStarts(JsonNode instance, ReferenceParserSettings parserSettings,
                             WritableReferenceParserReport writableReferenceParserReport);

    /**
     * Parser callback, called when a new reference instance was identified inside an object field.
     *
     * @param parentObject JSON object that contains the field with the reference.
     * @param fieldKey Field where the reference was found. Mutually exclusive with {@code arrayIndex}.
     * @param reference String presentation for found reference.
     * @param referenceType Type of reference that was found.
     * @param parserReport object that contains current processing result.
     *
     * @return Result of reference processing. Implementation type depends on the parser strategy implementation.
     */
    ReferenceParseResult<?> parseReference(ObjectNode parentObject, String fieldKey, String reference,
                                           ReferenceType referenceType, WritableReferenceParserReport parserReport);

    /**
     * Parser callback, called when a new reference instance was identified in an array element.
     *
     * @param parentArray JSON array that contains the field with the reference.
     * @param arrayIndex Index where the reference was found. Mutually exclusive with {@code fieldKey}.
     * @param reference String presentation for found reference.
     * @param referenceType Type of reference that was found.
     * @param parserReport object that contains current processing result.
     *
     * @return Result of reference processing. Implementation type depends on the parser strategy implementation.
     */
    ReferenceParseResult<?> parseReference(ArrayNode parentArray, int arrayIndex, String reference,
                                           ReferenceType referenceType, WritableReferenceParserReport parserReport);

    /**
     * {@code ReferenceParser} callback, called just after the parser finishes parsing.
     * @param writableReferenceParserReport output report instance this implementation must write its report data into
     */
    void afterParsingComplete(WritableReferenceParserReport writableReferenceParserReport);

    /**
     * Sets parser settings into use. This method should only be used by parser implementations.
     *
     * @param parserSettings   Parser settings object.
     */
    void setParserSettings(ReferenceParserSettings parserSettings);

    /**
     * Checks if the node contains a reference.
     * @param node Node to check.
     * @return {@code true} if the node is a reference.
     */
    boolean isReference(JsonNode node);
}

package com.galdalor.portal.contentservices.structuredcontent.reference.parser;

import com.galdalor.portal.contentservices.structuredcontent.reference.parser.impl.WritableReferenceParserReport;

/**
 * Reference parser for JSON data. Parses JSON object structures and identifies object references.
 */
public interface ReferenceParser {
    
    /**
     * Parses the JSON instance object structure and identifies all object references. References
     * are processed according to the parser strategy used to create the parser.
     * 
     * @return  Parser report, containing all parsing information.
     */
    WritableReferenceParserReport parseReferences();
}

package com.galdalor.portal.foundation.business.service;

/**
 * Constants used in processing JSON in the structured content module.
 */
public interface StructuredContentJsonConstants {
    /**
     * Appended to the instance name to form the stored file name, e.g. "news" becomes "news.json".
     */
    String JSON_DOCUMENT_EXTENSION = ".json";
    String JSON_SCHEMA_DOCUMENT_TYPE_UTF8 = "application/schema+json; charset=utf-8";
    String JSON_TEXT_DOCUMENT_TYPE = "text/json";

    /**
     * CMIS property that records the type on each stored instance; update reads it back to pick
     * the schema.
     */
    String BB_TYPE_DEFINITION_NAME = "bb:typeDefinitionName";
    String BB_STRUCTUREDCONTENT_INSTANCE = "bb:structuredcontent";

}

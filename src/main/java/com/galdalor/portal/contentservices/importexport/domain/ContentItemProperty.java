package com.galdalor.portal.contentservices.importexport.domain;

/**
 * One property of a content item, by CMIS property id, with its value as a string and its type.
 */
public interface ContentItemProperty {

    String getPropertyId();

    String getValue();

    String getPropertyType();

    /**
     * Replaces the value in place.
     */
    void overrideValue(String value);
}

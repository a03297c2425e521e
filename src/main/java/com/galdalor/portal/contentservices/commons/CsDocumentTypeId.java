/*
 * Maps the two content-model document type ids to their string form and back, and toString returns
 * the same string as value.
 */
package com.galdalor.portal.contentservices.commons;

/**
 * Document type ids defined by the "Backbase Content Model"
 */
public enum CsDocumentTypeId {

    BB_IMAGE("bb:image"),

    BB_STRUCTURED_CONTENT("bb:structuredcontent");


    private final String value;

    CsDocumentTypeId(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Scans all constants for an exact, case-sensitive match, so "bb:image" gives BB_IMAGE, while
     * null or any other text throws IllegalArgumentException.
     */
    public static CsDocumentTypeId fromValue(String value) {
        for (CsDocumentTypeId knownValue : CsDocumentTypeId.values()) {
            if (knownValue.value.equals(value)) {
                return knownValue;
            }
        }
        throw new IllegalArgumentException("Unknown document type id: " + value);
    }

}

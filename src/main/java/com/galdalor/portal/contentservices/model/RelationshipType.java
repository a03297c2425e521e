/*
 * Names relationship kinds, each tied to a fixed string value.
 */
package com.galdalor.portal.contentservices.model;

public enum RelationshipType {
    ALL("ALL"),
    STRUCTURED_CONTENT("bb:structuredContentRelationship"),
    UNSUPPORTED("UNSUPPORTED"),
    UNDETERMINED("UNDETERMINED"),
    INVALID("INVALID");

    private final String value;

    RelationshipType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Returns the stored value, so fromValue(type.toString()) gives back the same constant.
     */
    @Override
    public String toString() {
        return value;
    }

    /**
     * Matches the stored string, not the constant name: "bb:structuredContentRelationship" gives
     * STRUCTURED_CONTENT, while "STRUCTURED_CONTENT" or null throws IllegalArgumentException.
     */
    public static RelationshipType fromValue(String value) {
        for (RelationshipType knownValue : values()) {
            if (knownValue.value.equals(value)) {
                return knownValue;
            }
        }
        throw new IllegalArgumentException("Unknown relationship type: " + value);
    }
}

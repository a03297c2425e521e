package com.galdalor.portal.targeting.rulesengine.type;

/**
 * Each constant holds the type id used in the descriptor; UNDEFINED holds an empty id.
 */
public enum RuleEngineTypes {
    INTEGER("integer"), STRING("string"), ENUM("enum"), BOOLEAN("boolean"), RANGE(
        "range"), UNDEFINED("");

    private final String typeStr;

    RuleEngineTypes(final String typeStr) {
        this.typeStr = typeStr;
    }

    /**
     * Gets the type from a given type string; enum is treated as string
     * 
     * @param typeStr
     *            type string
     * @return type
     */
    public static RuleEngineTypes getType(final String typeStr) {
        // Matching ignores case, so "Integer" and "INTEGER" both give INTEGER. A null typeStr
        // throws NullPointerException.
        if (typeStr.equalsIgnoreCase(INTEGER.typeStr)) {
            return INTEGER;
        } else if (typeStr.equalsIgnoreCase(STRING.typeStr)
                || typeStr.equalsIgnoreCase(ENUM.typeStr)) {
            return STRING;
        } else if (typeStr.equalsIgnoreCase(BOOLEAN.typeStr)) {
            return BOOLEAN;
        } else if (typeStr.equalsIgnoreCase(RANGE.typeStr)) {
            return RANGE;
        }
        // Unknown ids fall through to UNDEFINED rather than failing.
        return UNDEFINED;
    }

    /**
     * Transforms the type into a string using the predefined type description
     * 
     * @return predefined type
     */
    @Override
    public String toString() {
        return this.typeStr;
    }
}

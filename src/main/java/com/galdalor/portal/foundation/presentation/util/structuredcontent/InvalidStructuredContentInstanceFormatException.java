package com.galdalor.portal.foundation.presentation.util.structuredcontent;

/**
 * Checked base for structured content that cannot be turned into a map, so callers can catch every
 * format-specific subtype in one clause.
 */
public abstract class InvalidStructuredContentInstanceFormatException extends Exception {
    /**
     * Constructs a new {@link InvalidStructuredContentInstanceFormatException} exception with a certain {@code errorMessage}
     *
     * @param errorMessage
     */
    public InvalidStructuredContentInstanceFormatException(String errorMessage) {
        super(errorMessage);
    }
}

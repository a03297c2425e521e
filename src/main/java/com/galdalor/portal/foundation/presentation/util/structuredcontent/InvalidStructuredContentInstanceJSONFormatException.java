package com.galdalor.portal.foundation.presentation.util.structuredcontent;

/**
 * Thrown when a JSON instance parses but its top level is not a JSON object, for example an array
 * or a bare number.
 */
public class InvalidStructuredContentInstanceJSONFormatException extends InvalidStructuredContentInstanceFormatException {
    /**
     * Constructs a new {@link InvalidStructuredContentInstanceJSONFormatException} exception with a certain {@code errorMessage}
     *
     * @param errorMessage
     */
    public InvalidStructuredContentInstanceJSONFormatException(String errorMessage) {
        super(errorMessage);
    }
}

package com.galdalor.portal.contentservices.repository.exception;

/**
 * Thrown when ContentApi validation failed.
 */
public class ContentApiValidationException extends ContentServicesRuntimeException {
    public ContentApiValidationException(String message) {
        super(message);
    }

    /**
     * The arguments are passed to the parent exception together with the message.
     */
    public ContentApiValidationException(String message, Object... arguments) {
        super(message, arguments);
    }
}

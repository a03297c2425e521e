package com.galdalor.portal.contentservices.repository.exception;

/**
 * Thrown when ContentApi validation failed.
 */
public class ContentApiValidationException extends ContentServicesRuntimeException {
    public ContentApiValidationException(String message) {
        super(message);
    }

    /**
     * The arguments fill the {} placeholders of the message.
     */
    public ContentApiValidationException(String message, Object... arguments) {
        super(org.slf4j.helpers.MessageFormatter.arrayFormat(message, arguments).getMessage());
    }
}

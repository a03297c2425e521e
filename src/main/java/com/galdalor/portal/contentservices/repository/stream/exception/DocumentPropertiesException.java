package com.galdalor.portal.contentservices.repository.stream.exception;

/**
 * Exception for document properties.
 */
public class DocumentPropertiesException extends RuntimeException {

    /**
     * @param message A meaningful message.
     */
    public DocumentPropertiesException(String message) {
        // Unchecked, so callers need not declare it; the message alone describes the failure and
        // there is no cause.
        super(message);
    }

    /**
     * @param message A meaningful message
     * @param cause The wrapped cause.
     */
    public DocumentPropertiesException(String message, Throwable cause) {
        super(message, cause);
    }
}

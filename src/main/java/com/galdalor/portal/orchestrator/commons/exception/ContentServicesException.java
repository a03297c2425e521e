package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when content services can't be reached or answer with an error.
 */
public class ContentServicesException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked; the cause constructor chains the underlying error into the stack trace.
     */
    public ContentServicesException(String message) {
        super(message);
    }

    public ContentServicesException(String message, Throwable cause) {
        super(message, cause);
    }
}

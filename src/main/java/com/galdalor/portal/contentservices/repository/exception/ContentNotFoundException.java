package com.galdalor.portal.contentservices.repository.exception;

/**
 * Thrown when a content object that a request names cannot be found; answered with a 404.
 */
public class ContentNotFoundException extends ContentServicesRuntimeException {

    private static final long serialVersionUID = 1L;

    public ContentNotFoundException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is not lost.
     */
    public ContentNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

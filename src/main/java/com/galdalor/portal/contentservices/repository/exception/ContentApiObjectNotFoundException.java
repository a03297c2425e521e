package com.galdalor.portal.contentservices.repository.exception;

/**
 * Thrown when an object is not found in repository.
 */
public class ContentApiObjectNotFoundException extends ContentServicesRuntimeException {
    /**
     * Takes a message only, with no cause.
     */
    public ContentApiObjectNotFoundException(String message) {
        super(message);
    }

    public ContentApiObjectNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}

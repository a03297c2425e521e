package com.galdalor.portal.foundation.integration.resource.exceptions;

/**
 * Exception class for communication errors with content service.
 */
public class ContentServicesCommunicationException extends RuntimeException {

    /**
     * Unchecked, so a connection failure to the content service passes up unless caught where it
     * is handled.
     */
    public ContentServicesCommunicationException(String message) {
        super(message);
    }

}

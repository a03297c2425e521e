package com.galdalor.portal.commons.configuration.exceptions;

/**
 * Thrown when the configuration that ships inside the product can't be read.
 */
public class InternalConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Only this constructor exists, so every throw gives both a message and a cause.
     */
    public InternalConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.galdalor.portal.commons.configuration.exceptions;

/**
 * Thrown when the master configuration can't be loaded or holds a wrong value.
 */
public class BackbaseConfigurationException extends RuntimeException {

    /**
     * Unchecked, so methods such as init can declare it without forcing callers to catch it.
     */
    private static final long serialVersionUID = 1L;

    public BackbaseConfigurationException(String message) {
        super(message);
    }

    public BackbaseConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

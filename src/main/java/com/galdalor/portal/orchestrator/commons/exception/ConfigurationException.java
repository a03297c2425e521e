package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when the orchestrator configuration lacks a value or holds a wrong one.
 */
public class ConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes up through callers without a throws clause.
     */
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

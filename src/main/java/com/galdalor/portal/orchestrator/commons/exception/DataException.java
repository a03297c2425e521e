package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when data that the orchestrator reads or hands on is missing or wrong.
 */
public class DataException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every method that lets it escape must declare it.
     */
    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}

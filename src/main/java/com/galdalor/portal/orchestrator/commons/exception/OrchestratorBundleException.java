package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when a work package bundle can't be read or extracted.
 */
public class OrchestratorBundleException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OrchestratorBundleException(String message) {
        super(message);
    }

    /**
     * Unchecked; the cause constructor keeps the underlying read or extraction error.
     */
    public OrchestratorBundleException(String message, Throwable cause) {
        super(message, cause);
    }
}

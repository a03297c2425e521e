package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when the caller may not perform the requested action.
 */
public class OrchestratorNotAllowedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked and message-only; no constructor takes a cause.
     */
    public OrchestratorNotAllowedException(String message) {
        super(message);
    }
}

package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when the orchestrator meets an error it can't recover from.
 */
public class OrchestratorRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked; the cause constructor chains the underlying error into the stack trace.
     */
    public OrchestratorRuntimeException(String message) {
        super(message);
    }

    public OrchestratorRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

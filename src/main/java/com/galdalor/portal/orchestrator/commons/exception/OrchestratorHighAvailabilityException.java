package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when the master node of the orchestrator cluster can't be chosen as asked.
 */
public class OrchestratorHighAvailabilityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked and message-only; no constructor takes a cause.
     */
    public OrchestratorHighAvailabilityException(String message) {
        super(message);
    }
}

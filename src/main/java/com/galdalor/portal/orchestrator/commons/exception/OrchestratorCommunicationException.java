package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when another orchestrator can't be reached or answers with an error.
 */
public class OrchestratorCommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, unlike the portal-facing runtime exceptions, so callers must declare or handle it.
     */
    public OrchestratorCommunicationException(String message) {
        super(message);
    }

    public OrchestratorCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}

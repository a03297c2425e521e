package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when a request to the orchestrator carries a missing or wrong value.
 */
public class OrchestratorIllegalArgumentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked. InputValidatorUtils throws it with messages naming the field, never its value.
     */
    public OrchestratorIllegalArgumentException(String message) {
        super(message);
    }

    public OrchestratorIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}

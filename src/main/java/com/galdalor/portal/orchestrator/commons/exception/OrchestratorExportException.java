package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when an export can't be made or read; the message comes from {@link OrchestratorExportExceptionType}.
 */
public class OrchestratorExportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes a plain string, so the message of an OrchestratorExportExceptionType constant is
     * passed rather than the constant itself.
     */
    public OrchestratorExportException(String message) {
        super(message);
    }

    public OrchestratorExportException(String message, Throwable cause) {
        super(message, cause);
    }
}

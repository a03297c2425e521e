package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when an import can't be made; the message comes from {@link OrchestratorImportExceptionType}.
 */
public class OrchestratorImportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked and not final; DetailedOrchestratorImportException extends it to add a server
     * reason.
     */
    public OrchestratorImportException(String message) {
        super(message);
    }

    public OrchestratorImportException(String message, Throwable cause) {
        super(message, cause);
    }
}

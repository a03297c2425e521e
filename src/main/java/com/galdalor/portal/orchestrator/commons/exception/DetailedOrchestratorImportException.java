package com.galdalor.portal.orchestrator.commons.exception;

/**
 * An import error that carries the description of the error given by the server that refused the
 * import.
 */
public class DetailedOrchestratorImportException extends OrchestratorImportException {

    private static final long serialVersionUID = 1L;

    private final String reason;

    /**
     * Unchecked, through its parent. A handler for OrchestratorImportException also catches this,
     * and the reason stays apart from the message.
     */
    public DetailedOrchestratorImportException(String message, String pReason) {
        super(message);
        this.reason = pReason;
    }

    /**
     * @return the description of the error given by the server
     */
    public String getReason() {
        return reason;
    }
}

package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown inside an import when the import was cancelled, to stop the remaining steps.
 */
public class ImportCancelledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries no message or cause; the type alone marks the cancellation.
     */
    public ImportCancelledException() {
        super();
    }
}

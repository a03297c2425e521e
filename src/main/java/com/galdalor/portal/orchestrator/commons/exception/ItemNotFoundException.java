package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when a work package, publish request, job or other orchestrator item can't be found.
 */
public class ItemNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so code that looks up items must declare or handle it.
     */
    public ItemNotFoundException(String message) {
        super(message);
    }

    public ItemNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}

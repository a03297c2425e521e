package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when an action doesn't fit the current state of a work package.
 */
public class InvalidWorkPackageActionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked and message-only; no constructor takes a cause.
     */
    public InvalidWorkPackageActionException(String message) {
        super(message);
    }
}

package com.galdalor.portal.tools.importer.cli;

/**
 * Exception representing a command that was invoked correctly but failed while running; the
 * message is shown to the user. It is unchecked so that response error handlers can raise it.
 */
public class ExecuteException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Use the two-argument form to keep the underlying failure as the cause.
     */
    public ExecuteException(final String pMessage) {
        super(pMessage);
    }

    public ExecuteException(final String pMessage, final Throwable pCause) {
        super(pMessage, pCause);
    }
}

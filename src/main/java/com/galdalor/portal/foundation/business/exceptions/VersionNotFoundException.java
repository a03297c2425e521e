package com.galdalor.portal.foundation.business.exceptions;

/**
 * Signals that no version with the requested uuid exists.
 */
public class VersionNotFoundException extends VersioningRuntimeException {

    private static final long serialVersionUID = 1L;

    public VersionNotFoundException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so the lookup error stays in the stack trace.
     */
    public VersionNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

package com.galdalor.portal.foundation.business.exceptions;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;

/**
 * Common unchecked base for versioning failures, extending FoundationRuntimeException.
 */
public class VersioningRuntimeException extends FoundationRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates exception with the supplied message.
     * 
     * @param message
     *            error message
     * 
     */
    public VersioningRuntimeException(final String message) {
        // Message only; no cause is recorded.
        super(message);
    }

    /**
     * Creates exception with the supplied message and stack trace.
     * 
     * @param message
     *            error message
     * 
     * @param cause
     *            the Throwable cause
     * 
     */

    public VersioningRuntimeException(final String message, final Throwable cause) {
        // Keeps the cause so the original stack trace is preserved.
        super(message, cause);
    }
}

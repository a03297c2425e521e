package com.galdalor.portal.foundation.business.exceptions;

/**
 * Unchecked, so callers of replaceLatestVersionWithVersionAt are not forced to catch it.
 */
public class ContentVersionNotFoundException extends VersioningRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates exception with the supplied message.
     * 
     * @param message
     *            error message
     * 
     */
    public ContentVersionNotFoundException(final String message) {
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
    public ContentVersionNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

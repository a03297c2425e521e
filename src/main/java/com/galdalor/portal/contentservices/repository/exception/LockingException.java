package com.galdalor.portal.contentservices.repository.exception;

/**
 * Thrown when content cannot be locked or unlocked because of a conflicting checkout; answered
 * with a 409.
 */
public class LockingException extends ContentServicesRuntimeException {

    private static final long serialVersionUID = 1L;

    public LockingException(final String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause alongside the conflict message.
     */
    public LockingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

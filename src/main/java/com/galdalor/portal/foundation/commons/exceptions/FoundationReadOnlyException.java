package com.galdalor.portal.foundation.commons.exceptions;

/**
 * The FoundationReadOnlyException is thrown in case an operation is not permitted because the foundation is in read only mode.
 * 
 */
public class FoundationReadOnlyException extends FoundationException {

    /**
     * <p>Creates a new read only exception.</p>
     * @param message The exception message
     */
    public FoundationReadOnlyException(String message) {
        // A FoundationException subclass, so read-only mode failures can be caught apart from
        // other foundation errors.
        super(message);
    }

    /**
     * <p>Creates a new read only exception.</p>
     * @param message The exception message.
     * @param cause The exception cause.
     */
    public FoundationReadOnlyException(String message, Throwable cause) {
        // The cause is kept for chained stack traces.
        super(message, cause);
    }

}

package com.galdalor.portal.foundation.commons.exceptions;

/**
 * Defines a base class for all data errors.
 */
public class FoundationDataException extends FoundationException {

    /**
     * <p>Creates a new data exception.</p>
     * @param message The exception message
     */
    public FoundationDataException(String message) {
        // FoundationDataException is a subclass of FoundationException, so callers can handle data
        // errors apart from the other FoundationException subclasses.
        super(message);
    }

    /**
     * <p>Creates a new data exception.</p>
     * @param message The exception message.
     * @param cause The exception cause.
     */
    public FoundationDataException(String message, Throwable cause) {
        // The cause is kept for chained stack traces.
        super(message, cause);
    }
}

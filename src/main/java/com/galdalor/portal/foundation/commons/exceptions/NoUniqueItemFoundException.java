package com.galdalor.portal.foundation.commons.exceptions;

/**
 * <p>A general exception used to signal that the item that should be unique(unique identifier, title, externalId) is not unique.</p>
 * References to an item must be unique across the portal. If a query finds more than one item with a unique offending criteria, this exception should be used.
 */
public class NoUniqueItemFoundException extends FoundationRuntimeException {

    /**
     * <p>Creates a new unique item exception.</p>
     * @param message The exception message
     */
    public NoUniqueItemFoundException(String message) {
        // Unchecked, raised when a lookup by a unique reference finds more than one item.
        super(message);
    }

    /**
     * <p>Creates a new unique item exception.</p>
     * @param message The exception message.
     * @param cause The exception cause.
     */
    public NoUniqueItemFoundException(String message, Throwable cause) {
        // The cause is kept for chained stack traces.
        super(message, cause);
    }
}

package com.galdalor.portal.foundation.commons.exceptions;

/**
 * The {@code ItemConflictException} class is an unchecked exception type which is thrown if the executed action is in conflict with the integrity constraints.
 * 
 */
public class ItemConflictException extends FoundationRuntimeException {

    /**
     * <p>Creates a new conflict exception.</p>
     * @param message The exception message
     */
    public ItemConflictException(String message) {
        // Unchecked, so integrity conflicts need no throws clause on the path that raises them.
        super(message);
    }

    /**
     * <p>Creates a new conflict exception.</p>
     * @param message The exception message.
     * @param cause The exception cause.
     */
    public ItemConflictException(String message, Throwable cause) {
        // The cause is kept for chained stack traces.
        super(message, cause);
    }
}

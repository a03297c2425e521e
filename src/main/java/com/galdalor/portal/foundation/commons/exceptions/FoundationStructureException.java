package com.galdalor.portal.foundation.commons.exceptions;

/**
 * This exception is thrown in case there is some incorrectness in the structure. For example, some pages may be bound as parents to themselves, files may be located in inappropriate directory and etc.
 */
public class FoundationStructureException extends FoundationException {

    /**
     * <p>Creates a new structure exception.</p>
     * @param message The exception message
     */
    public FoundationStructureException(String message) {
        // Used for invalid structure such as a page bound as its own parent.
        super(message);
    }

    /**
     * <p>Creates a new structure exception.</p>
     * @param message The exception message.
     * @param cause The exception cause.
     */
    public FoundationStructureException(String message, Throwable cause) {
        // The cause is kept for chained stack traces.
        super(message, cause);
    }
}

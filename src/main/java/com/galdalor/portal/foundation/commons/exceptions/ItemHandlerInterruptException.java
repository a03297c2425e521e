package com.galdalor.portal.foundation.commons.exceptions;

/**
 * <p>
 * This exception can be thrown by an item handler or by an event handler to abort processing and break further execution of an operation, i.e. saving an item, etc.
 * </p>
 */
public class ItemHandlerInterruptException extends FoundationException {

    /**
     * <p>Creates a new interruption exception.</p>
     * @param message The exception message.
     */
    public ItemHandlerInterruptException(String message) {
        // A handler throws this to stop the operation it is part of, such as saving an item.
        super(message);
    }

    /**
     * <p>Creates a new interruption exception.</p>
     * @param message The exception message.
     * @param cause The exception cause.
     */
    public ItemHandlerInterruptException(String message, Throwable cause) {
        // The cause is kept so the reason for aborting can be traced.
        super(message, cause);
    }
}

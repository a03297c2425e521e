package com.galdalor.commons.exceptions;

/**
 * Thrown when data that is read or written is wrong or can't be handled.
 */
public class DataException extends Exception {

    /**
     * Serialization of this exception stays compatible only while this value is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the underlying failure stays in the stack trace.
     */
    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}

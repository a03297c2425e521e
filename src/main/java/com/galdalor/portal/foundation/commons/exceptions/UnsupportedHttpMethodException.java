package com.galdalor.portal.foundation.commons.exceptions;

/**
 * <p>
 * This exception may be thrown if an HTTP method is not supported.
 */
public class UnsupportedHttpMethodException extends FoundationRuntimeException {

    /**
     * Creates a new unsupported HTTP method exception.
     * 
     * @param pMessage
     *            The exception message.
     */
    public UnsupportedHttpMethodException(String pMessage) {
        // Unchecked, for an HTTP method the implementation does not handle.
        super(pMessage);
    }

    /**
     * Creates a new unsupported HTTP method exception.
     * 
     * @param pMessage
     *            The exception message.
     * @param pCause
     *            The exception cause.
     */
    public UnsupportedHttpMethodException(String pMessage, Throwable pCause) {
        // The cause is kept for chained stack traces.
        super(pMessage, pCause);
    }
}

package com.galdalor.portal.foundation.commons.exceptions;

/**
 * <p>
 * This class defines a generic runtime exception in the framework.
 * </p>
 */
public class FoundationRuntimeException extends RuntimeException {

    /**
     * Fixed serial version keeps serialized subclasses compatible.
     */
    private static final long serialVersionUID = -5333951024993973755L;

    /**
     * Leaves both message and cause null.
     */
    public FoundationRuntimeException() {
    }

    public FoundationRuntimeException(String pMessage) {
        super(pMessage);
    }

    /**
     * Message defaults to the cause's toString, or null when the cause is null.
     */
    public FoundationRuntimeException(Throwable pCause) {
        super(pCause);
    }

    public FoundationRuntimeException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

}

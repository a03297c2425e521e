package com.galdalor.portal.foundation.commons.exceptions;

/**
 * <p>
 * This exception may be thrown if HTTP status code is not supported by implementation.
 * </p>
 */
public class UnsupportedHttpStatusException extends FoundationRuntimeException {

    /**
     * Creates a new unsupported HTTP status exception.
     * 
     * @param pMessage
     *            The exception message.
     */
    public UnsupportedHttpStatusException(String pMessage) {
        // Only a message constructor is offered, so no cause can be attached.
        super(pMessage);
    }
}

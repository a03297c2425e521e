package com.galdalor.portal.foundation.commons.exceptions;

/**
 * This exception may be thrown if some required parameters are missed.
 * 
 */
public class FoundationConfigurationException extends FoundationRuntimeException {

    /**
     * Creates a new foundation configuration exception.
     * 
     * @param pMessage
     *            The exception message.
     */
    public FoundationConfigurationException(String pMessage) {
        // Unchecked, so missing configuration can surface from any call without a throws clause.
        super(pMessage);
    }

    /**
     * Creates a new foundation configuration exception.
     * 
     * @param pMessage
     *            The exception message.
     * @param pCause
     *            The exception cause.
     */
    public FoundationConfigurationException(String pMessage, Throwable pCause) {
        // Keeps the original failure as the cause so its stack trace is not lost.
        super(pMessage, pCause);
    }
}

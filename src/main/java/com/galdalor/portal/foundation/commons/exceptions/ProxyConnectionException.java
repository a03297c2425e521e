package com.galdalor.portal.foundation.commons.exceptions;

/**
 * <p>
 * This exception may be thrown on any connection problems during executing any proxy request.
 */
public class ProxyConnectionException extends FoundationRuntimeException {

    /**
     * Creates a new proxy connection exception.
     * 
     * @param pMessage
     *            The exception message.
     */
    public ProxyConnectionException(String pMessage) {
        // Unchecked, so connection failures in proxy requests propagate without a throws clause.
        super(pMessage);
    }

    /**
     * Creates a new proxy connection exception.
     * 
     * @param pMessage
     *            The exception message.
     * @param pCause
     *            The exception cause.
     */
    public ProxyConnectionException(String pMessage, Throwable pCause) {
        // Keeps the underlying I/O failure as the cause.
        super(pMessage, pCause);
    }
}

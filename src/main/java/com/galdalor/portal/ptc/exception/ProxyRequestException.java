package com.galdalor.portal.ptc.exception;

/**
 * Raised when the incoming request cannot be read or turned into a request to the target.
 */
public class ProxyRequestException extends ProxyException {

    private static final long serialVersionUID = 1L;

    public ProxyRequestException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString(), or null for a null cause.
     */
    public ProxyRequestException(Throwable cause) {
        super(cause);
    }

    public ProxyRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}

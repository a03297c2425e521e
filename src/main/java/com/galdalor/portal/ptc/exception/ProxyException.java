package com.galdalor.portal.ptc.exception;

/**
 * Base of every failure raised by the proxy. It is unchecked, so it passes through the pipeline
 * up to the error handler of the proxy service.
 */
public class ProxyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ProxyException(String message) {
        super(message);
    }

    public ProxyException(Throwable cause) {
        super(cause);
    }

    /**
     * Keeps both message and cause, so the whole chain appears in a logged stack trace.
     */
    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.galdalor.portal.foundation.commons.exceptions;

/**
 * Thrown when a call to the proxy service is made with a malformed URI.
 */
public class MalformedProxyUriException  extends FoundationException {

    /**
     * <p>Creates a new malformed proxy exception.</p>
     * @param message The exception message
     */
    public MalformedProxyUriException(String message) {
        // A FoundationException subclass thrown when a proxy call is given a malformed URI.
        super(message);
    }

    /**
     * <p>Creates a new malformed proxy exception.</p>
     * @param message The exception message.
     * @param cause The exception cause.
     */
    public MalformedProxyUriException(String message, Throwable cause) {
        // The cause is kept for chained stack traces.
        super(message, cause);
    }
}

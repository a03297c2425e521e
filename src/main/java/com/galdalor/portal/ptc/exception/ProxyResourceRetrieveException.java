/*
 * Failure while retrieving a proxied resource; its constructors pass a message, a cause or both to
 * ProxyException.
 */
package com.galdalor.portal.ptc.exception;

public class ProxyResourceRetrieveException extends ProxyException {

    public ProxyResourceRetrieveException(String message) {
        super(message);
    }

    public ProxyResourceRetrieveException(Throwable cause) {
        super(cause);
    }

    public ProxyResourceRetrieveException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Base type for failures in proxy response handling; it only forwards a message or a cause.
 */
package com.galdalor.portal.ptc.exception;

public class ProxyResponseException extends ProxyException {

    public ProxyResponseException(String message) {
        super(message);
    }

    public ProxyResponseException(Throwable cause) {
        super(cause);
    }

    public ProxyResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}

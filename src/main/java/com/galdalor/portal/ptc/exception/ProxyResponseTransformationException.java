/*
 * Narrower ProxyResponseException for response transformation failures; catching
 * ProxyResponseException also catches this one.
 */
package com.galdalor.portal.ptc.exception;

public class ProxyResponseTransformationException extends ProxyResponseException {

    public ProxyResponseTransformationException(String message) {
        super(message);
    }

    public ProxyResponseTransformationException(Throwable cause) {
        super(cause);
    }

    public ProxyResponseTransformationException(String message, Throwable cause) {
        super(message, cause);
    }
}

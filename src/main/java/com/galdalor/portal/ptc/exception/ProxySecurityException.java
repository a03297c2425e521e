/*
 * Proxy security failure that carries only a message.
 */
package com.galdalor.portal.ptc.exception;

public class ProxySecurityException extends ProxyException {

    private static final long serialVersionUID = -4588930926584313412L;

    public ProxySecurityException(String message) {
        super(message);
    }
}

/*
 * Marks proxy configuration failures; it only passes a message, a cause or both to ProxyException.
 */
package com.galdalor.portal.ptc.exception;

public class ProxyConfigurationException extends ProxyException {

    public ProxyConfigurationException(String message) {
        super(message);
    }

    public ProxyConfigurationException(Throwable cause) {
        super(cause); 
    }

    public ProxyConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

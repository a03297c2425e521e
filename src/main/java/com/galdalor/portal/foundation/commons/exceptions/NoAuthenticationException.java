package com.galdalor.portal.foundation.commons.exceptions;

/**
 * This exception may be thrown if the user, currently logged in, does not have authentication at all.
 * Unauthenticated users such as {@code anonymous} are not eligible for this exception.
 * 
 */
public class NoAuthenticationException extends FoundationRuntimeException {

    /**
     * Message and cause both null.
     */
    public NoAuthenticationException() {
        super();
    }

    public NoAuthenticationException(String pMessage) {
        super(pMessage);
    }
}

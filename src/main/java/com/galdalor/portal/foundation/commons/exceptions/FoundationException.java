/*
 * Base of the checked exceptions here. Its four constructors hand an optional message and cause to
 * Exception unchanged, and each subclass chooses which of them to expose.
 */
package com.galdalor.portal.foundation.commons.exceptions;

/**
 * Base of the checked exceptions of the portal foundation.
 */
public class FoundationException extends Exception {

    private static final long serialVersionUID = 1L;

    public FoundationException() {
    }

    public FoundationException(String message) {
        super(message);
    }

    public FoundationException(Throwable cause) {
        super(cause);
    }

    public FoundationException(String message, Throwable cause) {
        super(message, cause);
    }
}

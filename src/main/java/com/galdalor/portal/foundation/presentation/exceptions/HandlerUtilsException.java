/*
 * Exception type for HandlerUtils errors, carrying a message, a cause, or both, through
 * FoundationException.
 */
package com.galdalor.portal.foundation.presentation.exceptions;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;

/**
 * Exception use in HandlerUtils class.
 */
public class HandlerUtilsException extends FoundationException {

    public HandlerUtilsException(final String message) {
        super(message);
    }

    public HandlerUtilsException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public HandlerUtilsException(final Throwable cause) {
        // Delegates to the two-argument constructor, so a cause-only instance gets the fixed
        // message "Exception in handler".
        this("Exception in handler", cause);
    }
}

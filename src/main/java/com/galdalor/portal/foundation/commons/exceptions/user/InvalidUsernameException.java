package com.galdalor.portal.foundation.commons.exceptions.user;

import com.galdalor.portal.foundation.commons.exceptions.MessageBundledFoundationDataException;

/**
 * The exception thrown if a user provided a non-valid username for registration
 */
public class InvalidUsernameException extends MessageBundledFoundationDataException {

    /**
     * Constructor exception with a message
     * @param bundleKey the key to get the error message
     */
    public InvalidUsernameException(String bundleKey) {
        // No parameters are passed, so the message is the key followed by ", parameters:{}".
        super(bundleKey);
    }

    /**
     * Constructor exception with a message and the exception cause
     * @param cause the exception cause
     * @param bundleKey the key to get the error message
     */
    public InvalidUsernameException(Throwable cause, String bundleKey) {
        // Cause first, again because the varargs parameter must come last.
        super(cause, bundleKey);
    }
}

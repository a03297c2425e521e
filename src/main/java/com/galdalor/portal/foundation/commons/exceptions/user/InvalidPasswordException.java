package com.galdalor.portal.foundation.commons.exceptions.user;

import com.galdalor.portal.foundation.commons.exceptions.MessageBundledFoundationDataException;

/**
 * The exception thrown if a password does not comply with the password policy.
 */
public class InvalidPasswordException extends MessageBundledFoundationDataException {

    /**
     * Constructor exception with a message
     * 
     * @param bundleKey the key to get the error message
     * @param minimumPasswordLength the minimum allowed length of passwords
     */
    public InvalidPasswordException(String bundleKey, int minimumPasswordLength) {
        // The minimum length is boxed into the single bundle parameter, so the message reads "key,
        // parameters:{8}" for a length of 8.
        super(bundleKey, minimumPasswordLength);
    }

    /**
     * Constructor exception with a message and the exception cause
     * 
     * @param cause the exception cause
     * @param bundleKey the key to get the error message
     * @param minimumPasswordLength the minimum allowed length of passwords
     */
    public InvalidPasswordException(Throwable cause, String bundleKey, int minimumPasswordLength) {
        // The cause comes first because the parent's varargs must be last.
        super(cause, bundleKey, minimumPasswordLength);
    }
}

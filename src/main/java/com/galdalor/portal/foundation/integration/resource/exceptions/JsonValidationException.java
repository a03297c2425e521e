/*
 * FoundationException subtype for JSON validation failures, with constructors for a message alone
 * or a message plus the underlying cause.
 */
package com.galdalor.portal.foundation.integration.resource.exceptions;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;

public class JsonValidationException extends FoundationException {

    private static final long serialVersionUID = -383290946262822627L;

    public JsonValidationException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public JsonValidationException(String message) {
        super(message);
    }

}

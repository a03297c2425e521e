/*
 * Exception thrown by the structured content service and controller when a schema, a repository
 * lookup or a store fails. Both constructors pass the message, and the cause if given, straight to
 * FoundationException.
 */
package com.galdalor.portal.foundation.business.exceptions;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;

/**
 * Structured content type business exception.
 */
public class StructuredContentException extends FoundationException {

    private static final long serialVersionUID = 975321471983488305L;

    public StructuredContentException(final String message) {
        super(message);
    }

    public StructuredContentException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

/*
 * Carries a message and, through the second constructor, the underlying cause, both passed
 * unchanged to FoundationException.
 */
package com.galdalor.portal.foundation.business.exceptions;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;

/**
 * Signals that creating, reading or restoring a version failed.
 */
public class VersioningException extends FoundationException {

    private static final long serialVersionUID = 1L;

    public VersioningException(final String message) {
        super(message);
    }

    public VersioningException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

/*
 * Exception type for CacheableExecutor errors; its constructors pass a message, a message and
 * cause, or a cause with the fixed message "Error in CacheableExecutor" to FoundationException.
 */
package com.galdalor.portal.foundation.presentation.exceptions;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;

/**
 * Signals an error in a CacheableExecutor.
 * 
 */
public class CacheableExecutorException extends FoundationException {

    public CacheableExecutorException(final String message) {
        super(message);
    }

    public CacheableExecutorException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public CacheableExecutorException(final Throwable cause) {
        super("Error in CacheableExecutor", cause);
    }
}

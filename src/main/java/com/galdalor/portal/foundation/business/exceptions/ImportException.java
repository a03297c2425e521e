package com.galdalor.portal.foundation.business.exceptions;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;

/**
 * Signals that an import of portal items (a bundle, a portal model or a package) failed.
 */
public class ImportException extends FoundationException {

    private static final long serialVersionUID = 1L;

    public ImportException(String pMessage) {
        super(pMessage);
    }

    /**
     * Keeps the underlying failure as the cause, so wrapping it does not lose its stack trace.
     */
    public ImportException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}

package com.galdalor.portal.foundation.business.exceptions;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;

/**
 * Signals that publishing items failed; the publishing transactions roll back on it.
 */
public class PublishingException extends FoundationException {

    private static final long serialVersionUID = 1L;

    public PublishingException(String pMessage) {
        super(pMessage);
    }

    /**
     * Keeps the underlying failure as the cause, so a rolled-back publish still shows what went
     * wrong.
     */
    public PublishingException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}

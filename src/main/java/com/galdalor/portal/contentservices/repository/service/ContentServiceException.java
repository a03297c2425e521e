package com.galdalor.portal.contentservices.repository.service;

import com.galdalor.portal.contentservices.repository.exception.ContentServicesRuntimeException;

/**
 * Thrown by the repository services when an operation on the repository cannot be done, such as a
 * move to an existing path or an invalid query. Unchecked.
 */
public class ContentServiceException extends ContentServicesRuntimeException {

    /**
     * Kept fixed so serialized instances stay readable; changing it breaks deserializing older
     * copies.
     */
    private static final long serialVersionUID = 1L;

    public ContentServiceException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, preserving its stack trace.
     */
    public ContentServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

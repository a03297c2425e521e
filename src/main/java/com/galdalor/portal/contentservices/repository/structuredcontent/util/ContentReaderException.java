/*
 * Exception raised when content cannot be read, keeping both a message and the underlying cause.
 */
package com.galdalor.portal.contentservices.repository.structuredcontent.util;

import com.galdalor.portal.contentservices.repository.exception.ContentServicesRuntimeException;

/**
 * Thrown when content cannot be read.
 */
public class ContentReaderException extends
                                    ContentServicesRuntimeException {

    /**
     * The cause is kept so the original failure remains visible through this exception.
     */
    public ContentReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}

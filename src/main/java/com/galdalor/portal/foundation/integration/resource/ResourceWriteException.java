package com.galdalor.portal.foundation.integration.resource;

/**
 * Checked exception for a resource that could not be written, stored or deleted.
 */
public class ResourceWriteException extends Exception {

    /**
     * A checked exception, so callers must catch or declare it.
     */
    private static final long serialVersionUID = 1L;

    public ResourceWriteException(String message) {
        super(message);
    }

    public ResourceWriteException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceWriteException(Throwable cause) {
        super(cause);
    }
}

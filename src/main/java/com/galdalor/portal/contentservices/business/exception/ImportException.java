package com.galdalor.portal.contentservices.business.exception;

/**
 * Thrown when a content bundle cannot be imported; answered with a 400. Unchecked, like
 * {@link ImportCancelledException}.
 */
public class ImportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ImportException(String message) {
        super(message);
    }

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString(), or null when the cause is null.
     */
    public ImportException(Throwable cause) {
        super(cause);
    }
}

/*
 * Unchecked exception signalling that an import was cancelled; since it extends RuntimeException
 * it can propagate out of import stages and listeners without being declared.
 */
package com.galdalor.portal.contentservices.business.exception;

public class ImportCancelledException extends RuntimeException {

    public ImportCancelledException() {
        super();
    }

    public ImportCancelledException(String message) {
        super(message);
    }

    public ImportCancelledException(String message, Throwable cause) {
        super(message, cause);
    }

    public ImportCancelledException(Throwable cause) {
        super(cause);
    }
}

/*
 * Unchecked exception carrying a message and, optionally, the underlying cause, so callers need
 * not declare it.
 */
package com.galdalor.portal.contentservices.importexport.exceptions;

public class ContentServicesImportException extends RuntimeException {


    public ContentServicesImportException(String message) {
        super(message);
    }

    /**
     * Keeps the original throwable as the cause, so its stack trace stays in the chain.
     */
    public ContentServicesImportException(String message, Throwable cause) {
        super(message, cause);
    }

}

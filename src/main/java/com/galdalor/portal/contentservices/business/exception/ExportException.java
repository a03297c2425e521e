package com.galdalor.portal.contentservices.business.exception;

/**
 * Declared by the exporters for a content export that cannot be completed. Unchecked, like
 * {@link ImportException}.
 */
public class ExportException extends RuntimeException {

    /**
     * No constructors are declared, so instances carry neither a message nor a cause.
     */
    private static final long serialVersionUID = 1L;
}

package com.galdalor.portal.foundation.commons.exceptions;

/**
 * Custom exception to indicate that the requested content item has not been found
 * 
 */
public class ContentItemNotFoundException extends ItemNotFoundException {

    /**
     * Fixed serial version keeps serialized instances compatible as long as the fields stay
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor exception with a message
     * 
     * @param message the error message
     */
    public ContentItemNotFoundException(String message) {
        // Callers catching ItemNotFoundException also catch this type.
        super(message);
    }

    /**
     * Constructor exception with a message and the exception cause
     * 
     * @param message the error message
     * @param cause the exception cause
     */
    public ContentItemNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

}

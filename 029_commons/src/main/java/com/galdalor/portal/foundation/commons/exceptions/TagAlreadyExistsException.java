package com.galdalor.portal.foundation.commons.exceptions;

/**
 * Signals that a tag with the same context, name and type is already stored.
 */
public class TagAlreadyExistsException extends ItemAlreadyExistsException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the error message
     */
    public TagAlreadyExistsException(String message) {
        super(message);
    }
}

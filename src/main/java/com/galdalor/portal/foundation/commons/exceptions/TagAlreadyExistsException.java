package com.galdalor.portal.foundation.commons.exceptions;

/**
 * Signals that a tag with the same context, name and type is already stored.
 */
public class TagAlreadyExistsException extends ItemAlreadyExistsException {

    /**
     * Keep this value unless the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the error message
     * @param cause the exception cause, e.g. the violated unique constraint
     */
    public TagAlreadyExistsException(String message, Throwable cause) {
        // The only constructor takes a cause, so the violated constraint can always be passed
        // along.
        super(message, cause);
    }
}

package com.galdalor.portal.foundation.commons.exceptions;

/**
 * Signals that no tag with the given context, name and type exists.
 */
public class TagNotFoundException extends ItemNotFoundException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the error message
     */
    public TagNotFoundException(String message) {
        // Because it is an ItemNotFoundException, handlers of missing items also catch it.
        super(message);
    }
}

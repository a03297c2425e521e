package com.galdalor.portal.foundation.commons.exceptions;

/**
 * Signals that the context item (the portal or server catalog an item lives in) does not exist. A kind of
 * {@link ItemNotFoundException}, so callers that handle missing items also handle a missing context.
 */
public class ContextNotFoundException extends ItemNotFoundException {

    /**
     * Keep this value unless the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the error message
     */
    public ContextNotFoundException(String message) {
        // There is no cause constructor here, so an underlying failure cannot be chained.
        super(message);
    }
}

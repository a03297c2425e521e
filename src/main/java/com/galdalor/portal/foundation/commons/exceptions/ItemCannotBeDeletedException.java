package com.galdalor.portal.foundation.commons.exceptions;

/**
 * The {@code ItemCannotBeDeletedException} class is an exception type which is thrown if the executed action is in conflict with the integrity constraints.
 * 
 */
public class ItemCannotBeDeletedException extends FoundationException {

    /**
     * A FoundationException subclass, unlike ItemConflictException, which is unchecked.
     */
    public ItemCannotBeDeletedException(String message) {
        super(message);
    }

    public ItemCannotBeDeletedException(String message, Throwable cause) {
        super(message, cause);
    }
}

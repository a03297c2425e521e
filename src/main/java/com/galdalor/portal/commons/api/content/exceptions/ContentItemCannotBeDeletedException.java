package com.galdalor.portal.commons.api.content.exceptions;

/** An exception thrown when a content item cannot be deleted. */
public class ContentItemCannotBeDeletedException extends RuntimeException {

    /** Instantiates a new exception.
     *
     * @param   pMessage the exception message
     */
    public ContentItemCannotBeDeletedException(final String pMessage) {
        // Unchecked, so callers need not declare or catch it.
        super(pMessage);
    }

}

/*
 * A checked exception that TagAlreadyExistsException narrows. Its second constructor keeps the
 * failure that caused it.
 */
package com.galdalor.portal.foundation.commons.exceptions;

public class ItemAlreadyExistsException extends FoundationException {

    private static final long serialVersionUID = 1L;

    public ItemAlreadyExistsException(String message) {
        super(message);
    }

    public ItemAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * A checked exception that ContextNotFoundException and TagNotFoundException narrow, so one catch
 * covers all three.
 */
package com.galdalor.portal.foundation.commons.exceptions;

public class ItemNotFoundException extends FoundationException {

    private static final long serialVersionUID = 1L;

    public ItemNotFoundException(String message) {
        super(message);
    }

    public ItemNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}

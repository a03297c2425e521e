/*
 * Exception for a locked item, built on FoundationException; both constructors only pass their
 * arguments upward.
 */
package com.galdalor.portal.foundation.commons.exceptions;

public class ItemLockedException extends FoundationException {

    public ItemLockedException(String message) {
        super(message);
    }

    public ItemLockedException(String message, Throwable throwable) {
        super(message, throwable);
    }
}

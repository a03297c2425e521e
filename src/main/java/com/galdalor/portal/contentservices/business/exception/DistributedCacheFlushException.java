/*
 * Checked exception for a failed distributed cache flush; because it extends Exception, callers
 * must catch it or declare it, unlike the unchecked import exception.
 */
package com.galdalor.portal.contentservices.business.exception;

public class DistributedCacheFlushException extends Exception {

    public DistributedCacheFlushException() {

    }

    public DistributedCacheFlushException(String message) {
        super(message);
    }

    public DistributedCacheFlushException(String message, Throwable cause) {
        super(message, cause);
    }

    public DistributedCacheFlushException(Throwable cause) {
        super(cause);
    }
}

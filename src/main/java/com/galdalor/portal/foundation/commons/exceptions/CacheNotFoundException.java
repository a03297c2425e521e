package com.galdalor.portal.foundation.commons.exceptions;

/**
 * Signals that a cache is not configured or not accessible. Unchecked, since a missing cache is a configuration error
 * that callers such as constructors of caching components do not handle; the REST layer answers it with 404.
 */
public class CacheNotFoundException extends FoundationRuntimeException {

    /**
     * Keep this value unless the serialized form of the exception changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param pMessage the error message
     */
    public CacheNotFoundException(String pMessage) {
        // The message is the only state, and no constructor takes a cause.
        super(pMessage);
    }
}

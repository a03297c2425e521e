/*
 * A ContentServicesRuntimeException subtype for data store failures, built from a message plus
 * either a cause or arguments.
 */
package com.galdalor.portal.contentservices.repository.exception;

/**
 * Exception on DataStore.
 */
public class DataStoreException extends ContentServicesRuntimeException {

    public DataStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A Throwable second argument selects the constructor above, because it is the more specific
     * match.
     */
    public DataStoreException(String message, Object... arguments) {
        super(message, arguments);
    }
}

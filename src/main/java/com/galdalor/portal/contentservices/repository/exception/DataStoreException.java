package com.galdalor.portal.contentservices.repository.exception;

/**
 * A DataStoreException is thrown when problems occur working on the datastore.
 */
public class DataStoreException extends ContentServicesRuntimeException {

    /**
     * Only constructor, so the underlying datastore failure is always kept as the cause.
     */
    public DataStoreException(String message, Throwable cause) {
        super(message, cause);
    }

}

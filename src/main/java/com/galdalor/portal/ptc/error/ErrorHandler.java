package com.galdalor.portal.ptc.error;

/**
 *
 * Defines interface for handling an error that occured in pre-response pipe.
 *
 */
public interface ErrorHandler {

    /**
     * Handles an event that occured in pre-response pipe.
     *
     * @param errorEvent the error event to handle
     */
    void handleError(ErrorEvent errorEvent);

}

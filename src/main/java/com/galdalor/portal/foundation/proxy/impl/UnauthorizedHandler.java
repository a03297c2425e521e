/*
 * Treats an HTTP 401 from an upstream service as a sign of misconfigured credentials. getStatus
 * logs the event given at construction and always throws FoundationConfigurationException, so it
 * never returns a status.
 */
package com.galdalor.portal.foundation.proxy.impl;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.proxy.util.ResponseCodeHandler;

import org.apache.commons.httpclient.HttpMethod;

/**
 * {@link ResponseCodeHandler} that takes care of the 401 cases when communicating with the Orchestrator.
 *
 */
public class UnauthorizedHandler implements ResponseCodeHandler{

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(UnauthorizedHandler.class);
    
    /**
     * Chosen by the creator; the orchestrator relay passes its invalid-credentials event.
     */
    private ErrorLogEvent logEvent;
    
    public UnauthorizedHandler(ErrorLogEvent pLogEvent){
        logEvent = pLogEvent;
    }
    
    @Override
    public int getStatus(HttpMethod response) {
        LOGGER.error(logEvent);
        throw new FoundationConfigurationException("Invalid username/password configured");
    }
}

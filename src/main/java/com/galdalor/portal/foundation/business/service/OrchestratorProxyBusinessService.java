package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.commons.exceptions.MalformedProxyUriException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>The Orchestrator Proxy Business Service. Services calls to the Orchestrator.</p>
 *
 */
public interface OrchestratorProxyBusinessService {

    /**
     * Forward an incoming request to the Orchestrator and copy its response back to the {@link HttpServletResponse}
     *
     * @param request the original request
     * @param response the response
     * @throws IOException thrown if it cannot read the input stream from request or write the response to the output stream.
     * @throws MalformedProxyUriException thrown if the calling URI is malformed.
     * @throws BackbaseConfigurationException thrown if it cannot retrieve the Orchestrator address.
     */
    void relayRequest(HttpServletRequest request, HttpServletResponse response) throws IOException,
            MalformedProxyUriException, BackbaseConfigurationException;

    /**
     * Returns the orchestrator destination.
     *
     * @return the orchestrator destination
     */
    String getOrchestratorDestination();
}

package com.galdalor.portal.foundation.proxy;

import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.commons.exceptions.MalformedProxyUriException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards portal requests to a configured orchestrator with the caller's identity attached.
 * Implementations decide how the identity is carried; the shown one Base64-encodes each value into
 * its own header.
 */
public interface OrchestratorDao {

    /**
     * simply takes the servlet request and passes the path onward to the given
     * orchestrator url, adding the given user name, groups and roles as headers
     *
     * @throws IOException
     * @throws MalformedProxyUriException
     * @throws BackbaseConfigurationException
     */
    void relayRequest(HttpServletRequest pServletRequest, HttpServletResponse pServletResponse, String pUsername, String pGroups, String pRoles) throws IOException, MalformedProxyUriException, BackbaseConfigurationException;

    /**
     * get the destination url
     *
     * @return orchestrator destination
     */
    String getDestination();

}

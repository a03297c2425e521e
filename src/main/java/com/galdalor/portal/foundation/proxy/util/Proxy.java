package com.galdalor.portal.foundation.proxy.util;

import com.galdalor.portal.foundation.commons.exceptions.MalformedProxyUriException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Credentials;

/**
 * Interface to be implemented by all proxy' objects.It provides an
 * abstraction of the mandatory actions a proxy will perform; The most
 * important being the three mandatory properties:
 *
 * -request transformer -response transformer and -remote uri.
 *
 * <br>
 * <br>
 * A request and response transformer are provided, but it is upto the
 * implementation of "send(HttpServletRequest,HttpServletResponse)" to use
 * them.
 *
 *
 */
public interface Proxy {
    /**
     * Sets the credentials associated with a specific user.
     *
     * @param pCredentials The credentials to set
     */
    public void setCredentials(Credentials pCredentials);

    /**
     * Returns the request transformer for this proxy.
     *
     * @return The request transformer.
     */
    public ProxyRequestTransformer getProxyRequestTransformer();

    /**
     * Returns the response transformer for this proxy.
     *
     * @return The response transformer.
     */
    public ProxyResponseTransformer getProxyResponseTransformer();

    /**
     * Returns the uri for this proxy.
     *
     * @return The uri
     */
    public String getUri();

    /**
     * Returns the credentials for the specific user.
     *
     * @return The credentials.
     */
    public Credentials getCredentials();

    /**
     * Sets if pre-emptive authentication should be used
     *
     * @param preemptiveAuthentication
     */
    public void setUsePreemptiveAuthentication(boolean preemptiveAuthentication);

    /**
     * Returns if the proxy uses preemptive authentication, false default.
     *
     * @return true or false
     */
    public boolean usePreemptiveAuthentication();

    /**
     * Sends the servlet request (including body) to the implementor's
     * remoteUri, transforming both the request and response with the request and
     * response transformers provided.
     *
     * @param pServletRequest The servlet request.
     * @param pServletResponse The servlet response
     * @throws IOException Thrown if something goes wrong while copying the request body or
     *             response body.
     * @throws MalformedProxyUriException Thrown when the proxy uri cannot be parsed
     */
    public void send(HttpServletRequest pServletRequest, HttpServletResponse pServletResponse) throws IOException,
            MalformedProxyUriException;
}

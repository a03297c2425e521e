package com.galdalor.portal.ptc.error;

import com.galdalor.portal.ptc.context.ProxyContext;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.ProxyResponse;

import javax.servlet.http.HttpServletResponse;

/**
 *
 * Event representing the error. Defines the data to be used for
 * handling the error.
 *
 */
public class ErrorEvent {

    /**
     * All five fields are final, so an event is fixed once built; handlers read it but cannot swap
     * its request, response, context or exception.
     */
    private final ProxyRequest proxyRequest;
    private final ProxyResponse proxyResponse;
    private final ProxyContext proxyContext;
    private final Exception exception;
    private final HttpServletResponse response;

    /**
     * Holds whatever it is given; null arguments are stored as-is and returned unchanged by the
     * getters, so handlers must cope with missing parts.
     */
    public ErrorEvent(ProxyRequest proxyRequest, ProxyResponse proxyResponse,
                      ProxyContext proxyContext, Exception exception,
                      HttpServletResponse response) {
        this.proxyRequest = proxyRequest;
        this.proxyResponse = proxyResponse;
        this.proxyContext = proxyContext;
        this.exception = exception;
        this.response = response;
    }

    /**
     * Contains current request state.
     *
     * @return {@link ProxyRequest}
     */
    public ProxyRequest getProxyRequest() {
        return proxyRequest;
    }

    /**
     * Contains current response state.
     *
     * @return {@link ProxyResponse}
     */
    public ProxyResponse getProxyResponse() {
        return proxyResponse;
    }

    /**
     * Contains current proxy context.
     *
     * @return {@link ProxyContext}
     */
    public ProxyContext getProxyContext() {
        return proxyContext;
    }

    /**
     * Contains the error that has occured in the pipe
     * @return {@link Exception}
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Contains the {@link HttpServletResponse}
     * @return {@link HttpServletResponse}
     */
    public HttpServletResponse getResponse() {
        return response;
    }

}

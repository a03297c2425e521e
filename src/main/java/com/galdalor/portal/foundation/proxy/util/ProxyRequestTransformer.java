package com.galdalor.portal.foundation.proxy.util;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Interface for transforming a servlet request (incoming servlet request) into
 * a new Http method object that is then sent to the remote server by the proxy.
 *
 * It allows additional parameters to be added to the query string of the url
 * (such as switching local user username for remote user username), as well as
 * query parameters to filter out.
 *
 * Additionally, headers are copied from the original request to the new
 * request, but it is possible to remove headers that you don't want to send for
 * whatever reason (e.g.: the request is multi-part and then headers usually
 * contain 'transfer-encoding: chunked') and it is also possible to add headers
 * (such as 'ACCEPT: application/json')
 *
 *
 */
public interface ProxyRequestTransformer {
    /**
     * Adds an HTTP parameter.
     *
     * @param pParamName The name of the HTTP parameter to add.
     * @param pParamValue The value of the parameter.
     */
    public void addQueryParamToAdd(String pParamName, String pParamValue);

    /**
     * Removes an original HTTP parameter.
     *
     * @param pParamName The name of the HTTP parameter to remove.
     */
    public void addQueryParamToRemove(String pParamName);

    /**
     * adds a header.
     *
     * @param pHeaderName
     * @param pHeaderValue
     */
    public void addHeaderToAdd(String pHeaderName, String pHeaderValue);

    /**
     * removes a header from the original list of headers.
     *
     * @param pHeaderName The name of the original header to remove.
     */
    public void addHeaderToRemove(String pHeaderName);

    /**
     *
     * Transforms the uri, adding parameters to the query string of the url (or
     * replacing existing ones) as requested
     *
     * @param pUri The uri to transform
     * @param pServletRequest The original servlet request
     * @return The new uri
     */
    public URI transformUri(URI pUri, HttpServletRequest pServletRequest);

    /**
     * Transforms the original servlet request (servlet request body) into a new http
     * request object.
     *
     * @param pServletRequest (incoming servlet request)
     * @param pHttpRequest The new http request object that will be sent to the remote server by the
     *            proxy
     * @return The new HTTP request
     * @throws IOException If the request body cannot be copied.
     */
    public HttpMethod transform(HttpServletRequest pServletRequest, HttpMethod pHttpRequest) throws IOException;
}

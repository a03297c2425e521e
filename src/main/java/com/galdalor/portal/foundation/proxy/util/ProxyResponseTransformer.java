package com.galdalor.portal.foundation.proxy.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpMethod;

/**
 *
 *
 * The response transformer allows to copy headers and body
 * from the remote server response to the servlet response,
 * as well as copying headers with tweaks.
 *
 * It is also possible to add headers to the response thus
 * facilitating things like CORS.
 *
 *
 */
public interface ProxyResponseTransformer {

    /**
     * add an additional response header.
     * @param pHeaderName
     * @param pHeaderValue
     */
    public void addHeaderToAdd(String pHeaderName,String pHeaderValue);

    /**
     * filter out a response header in the new servlet response.
     * @param pHeaderName The header name to filter out.
     */
    public void addHeaderToRemove(String pHeaderName);

    /**
     * registers a handler that builds up the response code for the response that is sent back based on the response
     * code of the response coming in from the remote server (target).
     * @param responseCode
     * @param handler
     */
    public void putResponseCodeHandler(Integer responseCode, ResponseCodeHandler handler);


    /**
     * transforms the remote server response into a servlet response
     * @param pHttpResponse
     * @param pServletResponse
     * @throws IOException
     */
    public void transform(HttpMethod pHttpResponse, HttpServletResponse pServletResponse) throws IOException;

}

/*
 * Forwards one servlet request to a fixed target URI and writes the remote reply into the servlet
 * response. On each call, send creates a new HttpClient, parses the stored URI and attaches
 * credentials if any are set. The request transformer then rewrites the URI and copies headers and
 * body into a method object chosen by HTTP verb; the method is executed and the result goes to the
 * response transformer. Credentials and the preemptive flag are mutable state read at each send,
 * so set them before calling it; the two transformers are reused by every call.
 */
package com.galdalor.portal.foundation.proxy.util.impl;

import com.galdalor.portal.foundation.commons.exceptions.MalformedProxyUriException;
import com.galdalor.portal.foundation.commons.exceptions.UnsupportedHttpMethodException;
import com.galdalor.portal.foundation.proxy.util.Proxy;
import com.galdalor.portal.foundation.proxy.util.ProxyRequestTransformer;
import com.galdalor.portal.foundation.proxy.util.ProxyResponseTransformer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Implementation of proxy that allows to send a request to a "target" uri and transform
 * the request/response. Please refer to <i>ProxyRequestTransformer</i> and <i>ProxyResponseTransformer</i>
 * interfaces for more details on this.
 *
 *
 */
public class ProxyImpl implements Proxy {
    private final String uri;
    private final ProxyRequestTransformer proxyRequestTransformer;
    private final ProxyResponseTransformer proxyResponseTransformer;
    /**
     * Read at each send; it takes effect only when credentials are also set.
     */
    private boolean isPreemptiveAuthentication;
    private Credentials credentials;

    /**
     *
     * @param pRequestTransformer
     * @param pResponseTransformer
     * @param pUrl
     */
    protected ProxyImpl(ProxyRequestTransformer pRequestTransformer, ProxyResponseTransformer pResponseTransformer, String pUrl) {
        this.proxyRequestTransformer = pRequestTransformer;
        this.proxyResponseTransformer = pResponseTransformer;
        this.uri = pUrl;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setCredentials(Credentials pCredentials) {
        this.credentials = pCredentials;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUri() {
        return uri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean usePreemptiveAuthentication() {
        return isPreemptiveAuthentication;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUsePreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.isPreemptiveAuthentication = preemptiveAuthentication;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProxyRequestTransformer getProxyRequestTransformer() {
        return proxyRequestTransformer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProxyResponseTransformer getProxyResponseTransformer() {
        return proxyResponseTransformer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send(final HttpServletRequest pServletRequest, final HttpServletResponse pServletResponse) throws IOException,
                    MalformedProxyUriException {

        final HttpClient client = new HttpClient();
        // Zero retries, and no resending of a request that was already sent, so a failed exchange
        // surfaces as an IOException at once rather than being repeated, for example sending a
        // POST body twice.
        client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
        URI hostUri;
        try {
            hostUri = new URI(uri);
        } catch (URISyntaxException e) {
            // Converts the parse failure into the checked exception that send declares, before any
            // connection is opened.
            throw new MalformedProxyUriException(e.getMessage(),e);
        }
        if (credentials != null) {

            // AuthScope.ANY offers these credentials to any host, port and realm that asks for
            // authentication.
            client.getState().setCredentials(AuthScope.ANY, credentials);
            if (isPreemptiveAuthentication) {
                client.getParams().setAuthenticationPreemptive(true);
            }
        }

        // The request transformer may rewrite the query; the default one rebuilds it for GET and
        // DELETE and leaves POST and PUT URIs untouched.
        final URI transformedUri = proxyRequestTransformer.transformUri(hostUri, pServletRequest);

        // Runs before the try block, so an unsupported verb throws without any connection to
        // release.
        final HttpMethod httpMethod = createHttpMethod(pServletRequest.getMethod(), transformedUri);
        try {
            proxyRequestTransformer.transform(pServletRequest, httpMethod);
            // The status is not checked here; error codes from the target pass through the
            // response transformer like any other reply.
            client.executeMethod(httpMethod);
            proxyResponseTransformer.transform(httpMethod, pServletResponse);
        } finally {
            // Returns the connection even when transforming, executing or copying the body throws.
            httpMethod.releaseConnection();
        }
    }

    /**
     * Creates an http method (e.g.: GET,POST) for the specific url provided
     *
     *
     */
    private HttpMethod createHttpMethod(String pRequestMethod, URI pUri) {
        // toASCIIString percent-encodes any non-ASCII characters, since the method constructors
        // take the URI as a string.
        final String asciiUri = pUri.toASCIIString();
        HttpMethod request;
        if ("POST".equalsIgnoreCase(pRequestMethod)) {
            request = new PostMethod(asciiUri);
        } else if ("PUT".equalsIgnoreCase(pRequestMethod)) {
            request = new PutMethod(asciiUri);
        } else if ("GET".equalsIgnoreCase(pRequestMethod)) {
            request = new GetMethod(asciiUri);
        } else if ("DELETE".equalsIgnoreCase(pRequestMethod)) {
            request = new DeleteMethod(asciiUri);
        } else {
            // Any verb other than POST, PUT, GET or DELETE, compared case-insensitively, ends
            // here, for example HEAD or OPTIONS.
            throw new UnsupportedHttpMethodException("Unsupported Http Method: " + pRequestMethod);
        }

        return request;
    }



}

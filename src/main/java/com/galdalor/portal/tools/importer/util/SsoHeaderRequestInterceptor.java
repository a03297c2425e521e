/*
 * Adds one fixed header, set at construction, to each request sent through a RestTemplate that has
 * this interceptor registered. The request then continues down the execution chain.
 */
package com.galdalor.portal.tools.importer.util;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * HttpRequestInterceptor that adds a header for (e.g.) gatekeeper.
 */
public class SsoHeaderRequestInterceptor implements ClientHttpRequestInterceptor {

    private static final StrictLogger LOGGER = LoggerFactory.BB.logger(ClientHttpRequestInterceptor.class);

    private String headerName;
    private String headerValue;

    /**
     * Create new SsoHeaderRequestInterceptor instance.
     *
     * @param pHeaderName Header name
     * @param pHeaderValue Header value
     */
    public SsoHeaderRequestInterceptor(final String pHeaderName, final String pHeaderValue) {
        this.headerName = pHeaderName;
        this.headerValue = pHeaderValue;
    }

    @Override
    public ClientHttpResponse intercept(final HttpRequest request, final byte[] body,
            final ClientHttpRequestExecution execution) throws IOException {

        // add header
        LOGGER.debug("intercept(): adding header {}", this.headerName);
        // add appends rather than replaces, so a header already present under this name keeps its
        // old value and gains this one. Only the header name is logged, never its value.
        request.getHeaders().add(this.headerName, this.headerValue);

        // execute request
        return execution.execute(request, body);
    }
}

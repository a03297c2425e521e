package com.galdalor.portal.ptc.transform.response.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.common.resource.MasterResourceLoader;
import com.galdalor.portal.ptc.common.resource.ResourceLoader;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.exception.ProxyResponseTransformationException;
import com.galdalor.portal.ptc.logging.LogEvents;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.transform.response.AbstractResponseTransformer;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class is a response transformer that returns (to the browser) static responses for the incoming requests.
 * It replaces the response with the content of a configured resource.
 */
public class StaticContentResponseTransformer extends AbstractResponseTransformer {

    private static final StrictLogger log = LoggerFactory.MP.logger(StaticContentResponseTransformer.class);

    private static final String PARAM_RESOURCE_URL = "resourceURL";
    private static final String PARAM_RESOURCE_ENCODING = "resourceEncoding";
    private static final String PARAM_MIME_TYPE = "mimeType";
    private static final String PARAM_STATUS_CODE = "statusCode";

    private static final String DEFAULT_MIME_TYPE = "text/html";

    private ResourceLoader resourceLoader;

    @Override
    public void transform(final MutableProxyContext mutableProxyContext,
                          final ProxyRequest proxyRequest,
                          final MutableProxyResponse mutableProxyResponse) {

        if (log.isDebugEnabled()) {
            log.debug("Execute " + StaticContentResponseTransformer.class.getName());
        }

        // The loader is created lazily on the first call from the servlet context, and the same
        // loader is reused afterwards.
        if (resourceLoader == null) {
            init(mutableProxyContext);
        }

        // required parameter: resource URL
        String resourceUrl = getResourceUrl();

        if (log.isDebugEnabled()) {
            log.debug("fetching static response from URL=[" + resourceUrl + "]");
        }

        // optional parameter: resource encoding
        // if not set, the response encoding will be the value set on the response
        String resourceEncoding = getResourceEncoding(mutableProxyResponse);

        // optional parameter: mime type
        // if not set, the response content-type will default to "text/html"
        String mimeType = getMimeType();

        // optional parameter: HTTP response status code
        // if not set, the status code defaults to 200
        int statusCode = getStatusCode();

        // The body is loaded before the response is modified, so a load or status-code failure
        // leaves the backend response intact.
        String responseBody = getResponseBody(resourceUrl, resourceEncoding);

        // All backend headers are dropped so only the content type set below describes the static
        // body.
        mutableProxyResponse.removeAllHeaders();
        mutableProxyResponse.setEncoding(resourceEncoding);
        // The same encoding used to decode the resource into text is declared as the charset,
        // keeping body and header consistent.
        mutableProxyResponse.addContentTypeHeader(mimeType, resourceEncoding);
        mutableProxyResponse.setStatusCode(statusCode);
        mutableProxyResponse.setBody(responseBody);
    }

    /**
     * Initializes the resource loader (service locating resources under web application)
     *
     * @param mutableProxyContext the proxy context
     */
    private void init(final MutableProxyContext mutableProxyContext) {

        ServletContext servletContext = mutableProxyContext.getServletContext();

        // Only the servlet context is given, so resources are located under the web application.
        resourceLoader = new MasterResourceLoader(null, servletContext, null);
    }

    /**
     * Gets the resource URL from this response transformer configuration
     *
     * @return resource URL
     */
    private String getResourceUrl() {

        String resourceUrl = getParameterValue(PARAM_RESOURCE_URL);

        // An empty value is rejected the same way as an absent one.
        if (StringUtils.isEmpty(resourceUrl)) {
            throw new IllegalArgumentException("The parameter [" + PARAM_RESOURCE_URL + "] is required, but it was " +
                    "not specified");
        }

        return resourceUrl;
    }

    /**
     * Gets the resource encoding from the response transformer configuration.
     * If the resource encoding was not set, it uses the encoding set on the response.
     *
     * @param mutableProxyResponse a proxy response
     * @return resource encoding
     */
    private String getResourceEncoding(final MutableProxyResponse mutableProxyResponse) {

        String resourceEncoding = getParameterValue(PARAM_RESOURCE_ENCODING);

        // An empty configured encoding falls back to the response encoding, as an absent one does.
        if (StringUtils.isEmpty(resourceEncoding)) {
            return mutableProxyResponse.getEncoding();
        }

        return resourceEncoding;
    }

    /**
     * Gets the MIME type from the response transformer configuration.
     * If the MIME type was not set, it assigns the value "text/html".
     *
     * @return MIME type
     */
    private String getMimeType() {

        String mimeType = getParameterValue(PARAM_MIME_TYPE);

        if (StringUtils.isEmpty(mimeType)) {
            mimeType = DEFAULT_MIME_TYPE;
        }

        return mimeType;
    }

    /**
     * Gets the response HTTP status code from the response transformer configuration.
     * If the status code was not set, it assigns the value 200.
     *
     * @return response HTTP status code
     */
    private int getStatusCode() {

        String statusCodeParam = getParameterValue(PARAM_STATUS_CODE);

        int statusCode = 200;

        if (StringUtils.isNotEmpty(statusCodeParam)) {
            try {
                // Any non-numeric value, for example "abc", fails here and is wrapped in
                // ProxyResponseTransformationException. The number is not range-checked, so 999 is
                // accepted.
                statusCode = Integer.valueOf(statusCodeParam);
            } catch (Exception e) {
                throw new ProxyResponseTransformationException(e);
            }
        }

        return statusCode;
    }

    /**
     * Gets the response body from the referenced resource URL
     *
     * @param resourceUrl      the resource URL
     * @param resourceEncoding the resource encoding
     * @return response body
     */
    private String getResponseBody(final String resourceUrl,
                                   final String resourceEncoding) {

        String responseBody;
        InputStream inputStream = null;

        try {
            inputStream = resourceLoader.loadResource(resourceUrl);
            // The whole resource is read into memory as one string using the given encoding.
            responseBody = IOUtils.toString(inputStream, resourceEncoding);
        } catch (IOException e) {
            // Read failures are logged with the URL before being rethrown, so the caller sees the
            // failure and the log records which resource caused it.
            if (log.isWarnEnabled()) {
                log.warn(LogEvents.WARN.STATIC_RESOURCE_ERROR, resourceUrl, e.getMessage());
            }
            throw new ProxyResponseTransformationException(e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        return responseBody;
    }
}

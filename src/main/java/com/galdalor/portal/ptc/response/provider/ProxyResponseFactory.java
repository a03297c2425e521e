/*
 * Builds MutableProxyResponse objects in two ways: from a completed Commons HttpClient call to a
 * remote data provider, or as an empty 200 placeholder that response processors fill in later.
 * Received headers are sorted against an allow list given at construction and matched without
 * regard to case: listed names become forwarded headers and all others are kept as blocked
 * headers. Status, charset and body are copied from the method, and any status of 400 or higher
 * also logs a warning describing the request and the received response.
 */
package com.galdalor.portal.ptc.response.provider;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.logging.LogEvents;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;

public class ProxyResponseFactory {

    private static final StrictLogger log = LoggerFactory.MP.logger(ProxyResponseFactory.class);

    public  static final String DEFAULT_CONTENT_TYPE = "text/html";

    /**
     * Defaults to an empty list, so passing null blocks every header instead of failing later in
     * isHeaderInForwardList.
     */
    private List<String> headersToForward = new ArrayList<String>();

    private final String defaultResponseEncoding;

    public ProxyResponseFactory(final List<String> headersToForward, final String defaultResponseEncoding) {
        if (headersToForward != null) {
            this.headersToForward = headersToForward;
        }
        this.defaultResponseEncoding = defaultResponseEncoding;
    }

    /**
     * Method that creates a ProxyResponse object based the HttpClient response from remote data provider.
     *
     * @param proxyRequest Request made to the Proxy.
     * @param method       Http Method that was used to retrieve data back from the Data Provider.
     * @return ProxyResponse object.
     */
    public MutableProxyResponse createMutableProxyResponse(final ProxyRequest proxyRequest, final HttpMethodBase method) throws IOException {
        final MutableProxyResponse mutableProxyResponse = new MutableProxyResponse();
        mutableProxyResponse.setStatusCode(method.getStatusCode());
        mutableProxyResponse.setStatusText(method.getStatusText());

        final Header[] headers = method.getResponseHeaders();
        for (Header header : headers) {
            if (log.isDebugEnabled()) {
                log.debug("Received header: " + header.getName() + " : " + header.getValue());
            }
            // A configured 'content-type' forwards a received 'Content-Type'. Headers that are not
            // listed are still stored as blocked headers rather than dropped.
            if (isHeaderInForwardList(header.getName())) {
                mutableProxyResponse.addHeaderValue(header.getName(), header.getValue());
            } else {
                mutableProxyResponse.addBlockedHeaderValue(header.getName(), header.getValue());
                if (log.isDebugEnabled()) {
                    log.debug("The header [" + header.getName() + "] is blocked");
                }
            }
        }


        if (log.isDebugEnabled()) {
            // This reads Content-Encoding from the response built above, so it must stay after the
            // header loop; a compressed body is not logged as text.
            final com.galdalor.portal.ptc.common.Header header = mutableProxyResponse.getHeader("Content-Encoding");
            if (header != null && ("gzip".equalsIgnoreCase(header.getValue()) || "deflate".equalsIgnoreCase(header.getValue()))) {
                log.debug("Received body: The response is compressed in [gzip] of [deflate]");
            } else {
                log.debug("Received body: " + method.getResponseBodyAsString());
            }
        }
        // The encoding comes from the response charset of the method, taken from the response
        // Content-Type.
        mutableProxyResponse.setEncoding(method.getResponseCharSet());
        mutableProxyResponse.setBodyBytes(method.getResponseBody());

        // A 404 from the provider is still returned as a normal response. It only adds a warning
        // log and nothing is thrown.
        if (method.getStatusCode() >= 400) {
            logRetrievalError(proxyRequest, mutableProxyResponse);
        }

        return mutableProxyResponse;
    }

    /**
     * This method will create an empty ProxyResponse object that will be filled in latest in the Response Processors
     * with configured ResponseTransformers used in the pipe.
     */
    public MutableProxyResponse createEmptyMutableProxyResponse() {
        final MutableProxyResponse mutableProxyResponse = new MutableProxyResponse();
        // Starts as 200 with text/html in the default encoding, so a processor that only sets a
        // body still yields a complete HTML reply.
        mutableProxyResponse.setStatusCode(200);
        mutableProxyResponse.setEncoding(defaultResponseEncoding);
        mutableProxyResponse.addContentTypeHeader(DEFAULT_CONTENT_TYPE, defaultResponseEncoding);
        return mutableProxyResponse;
    }

    /**
     * The text is built only when WARN is enabled. It lists the request URL, the client's
     * Accept-Charset header, the forwarded headers (blocked ones are left out), then status and
     * encoding.
     */
    private void logRetrievalError(final ProxyRequest proxyRequest, final MutableProxyResponse mutableProxyResponse) {
        if (log.isWarnEnabled()) {
            final StringBuffer sb = new StringBuffer();
            sb.append("  URL: ").append(proxyRequest.getURL()).append("\n");
            sb.append("  Accept-Charset: ").append(proxyRequest.getRequest().getHeader("Accept-Charset")).append("\n");

            sb.append("Returned result: \n");
            sb.append("  Headers: \n");
            for (com.galdalor.portal.ptc.common.Header header : mutableProxyResponse.getHeaders()) {
                sb.append("    ").append(header.getName()).append(" = ").append(header.getValue()).append("\n");
            }

            sb.append("  Status Code: ").append(mutableProxyResponse.getStatusCode()).append("\n");
            sb.append("  Status Text: ").append(mutableProxyResponse.getStatusText()).append("\n");

            sb.append("  Encoding: ").append(mutableProxyResponse.getEncoding()).append("\n");

            log.warn(LogEvents.WARN.REMOTE_DATA_ERROR, sb.toString());
        }
    }

    /**
     * Linear scan of the allow list, which returns false when the list is empty.
     */
    private boolean isHeaderInForwardList(final String headerName) {
        for (final String headerToForward : headersToForward) {
            if (headerToForward.equalsIgnoreCase(headerName)) {
                return true;
            }
        }
        return false;
    }

}

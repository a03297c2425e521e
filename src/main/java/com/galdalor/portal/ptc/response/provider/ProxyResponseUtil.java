/*
 * Static helpers for responses that are about to be sent or reused. repairResponse drops
 * Transfer-Encoding and sets Content-Length to the real body byte count. copy builds a separate
 * response with a cloned body, in which every blocked and forwarded header value is re-added one
 * by one.
 */
package com.galdalor.portal.ptc.response.provider;

import com.galdalor.portal.ptc.common.Header;
import com.galdalor.portal.ptc.response.MutableProxyResponse;

import org.apache.commons.lang.ArrayUtils;

public final class ProxyResponseUtil {

    private ProxyResponseUtil() {
    }

    public static MutableProxyResponse repairResponse(final MutableProxyResponse proxyResponse) {
        // Transfer-Encoding is removed so that chunked framing is not sent together with the
        // explicit Content-Length set next.
        proxyResponse.removeHeader("Transfer-Encoding");

        setCorrectContentLength(proxyResponse);

        return proxyResponse;
    }

    private static void setCorrectContentLength(final MutableProxyResponse proxyResponse) {
        final byte[] responseBodyBytes = proxyResponse.getBodyBytes();
        int length;
        // A null body gets Content-Length 0; a 1024-byte body gets "1024".
        if (responseBodyBytes == null) {
            length = 0;
        } else {
            length = responseBodyBytes.length;
        }

        final Header contentLengthHeader = new Header();
        contentLengthHeader.setName("Content-Length");
        contentLengthHeader.addValue(String.valueOf(length));

        proxyResponse.putHeader(contentLengthHeader);
    }

    public static MutableProxyResponse copy(final MutableProxyResponse response) {
        final MutableProxyResponse newResponse = new MutableProxyResponse();

        // ArrayUtils.clone returns null for a null array, so a response without a body copies as
        // one without a body.
        newResponse.setBodyBytes(ArrayUtils.clone(response.getBodyBytes()));
        newResponse.setEncoding(response.getEncoding());
        newResponse.setStatusCode(response.getStatusCode());
        newResponse.setStatusText(response.getStatusText());

        for (final Header header : response.getBlockedHeaders()) {
            for (final String value : header.getValues()) {
                newResponse.addBlockedHeaderValue(header.getName(), value);
            }
        }

        for (final Header header : response.getHeaders()) {
            for (final String value : header.getValues()) {
                newResponse.addHeaderValue(header.getName(), value);
            }
        }

        return newResponse;
    }
}

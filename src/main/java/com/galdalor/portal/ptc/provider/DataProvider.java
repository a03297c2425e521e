package com.galdalor.portal.ptc.provider;

import com.galdalor.portal.ptc.config.element.DataProviderConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;

import java.io.IOException;

/**
 * Implementation used to retrieve resource specified in Proxy request generated
 * and enriched by PreRequest interceptors.
 */
public interface DataProvider {
    /**
     * @param dataProviderConfig     configuration for this provider
     * @param mutableProxyContext    callee environment context
     * @param proxyRequest           http request parameters
     * @return MutableProxyResponse  http response to be processed by response filters
     */
    MutableProxyResponse executeRequest(
            DataProviderConfig dataProviderConfig,
            MutableProxyContext mutableProxyContext,
            ProxyRequest proxyRequest
    ) throws IOException;
}

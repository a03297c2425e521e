/*
 * Answers a proxy pipeline request with a fixed HTTP 200 response whose body echoes the context's
 * internal "Data" parameter; neither the provider config nor the incoming request is read.
 */
package com.galdalor.portal.aurora.provider.impl;

import com.galdalor.portal.ptc.config.element.DataProviderConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.provider.DataProvider;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;

import java.io.IOException;

public class SampleDataProvider implements DataProvider {
    public SampleDataProvider() {
    }

    @Override
    public MutableProxyResponse executeRequest(DataProviderConfig dataProviderConfig,
                                               MutableProxyContext mutableProxyContext,
                                               ProxyRequest proxyRequest) throws IOException {
        MutableProxyResponse mutableProxyResponse = new MutableProxyResponse();
        // If the context holds no "Data" value and this returns null, string concatenation puts
        // the literal text null into the body.
        String data = mutableProxyContext.getInternalParameterValue("Data");
        mutableProxyResponse.setStatusCode(200);
        mutableProxyResponse.setBody("Output from ptc pipe. Input data: " + data);
        return mutableProxyResponse;
    }
}

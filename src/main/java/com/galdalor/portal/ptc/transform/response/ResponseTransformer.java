package com.galdalor.portal.ptc.transform.response;

import com.galdalor.portal.ptc.common.Parameterizable;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;

/**
 * <p>Interface for classes that are able to transform a MutableProxyResponse based on a MutableProxyContext and the 
 * {@link Parameter}s configured through the {@link com.galdalor.portal.ptc.config.element.ResponseTransformConfig}.
 */
public interface ResponseTransformer extends Parameterizable {
    
    /**
     * <p>Response transformation operation.
     * 
     * @param proxyContext      MutableProxyContext to be used for the transformation, provided by the Proxy Service caller
     * @param proxyRequest      ProxyRequest context corresponding to the originating request
     * @param proxyResponse     MutableProxyResponse to be transformed
     */
    void transform(MutableProxyContext proxyContext, ProxyRequest proxyRequest, MutableProxyResponse proxyResponse);
    
}

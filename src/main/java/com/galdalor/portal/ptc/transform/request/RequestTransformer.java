package com.galdalor.portal.ptc.transform.request;

import com.galdalor.portal.ptc.common.Parameterizable;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.MutableProxyRequest;

/**
 * <p>
 * Interface for classes that are able to transform a {@link MutableProxyRequest} at runtime based on a {@link MutableProxyContext} and the {@link Parameter}s specified through the Proxy Service configuration.
 * <p>
 * Note that transforming a request may or may not involve resetting or reconstructing the request URL, depending on the {@link com.galdalor.portal.ptc.transform.request.RequestTransformer} involved.
 */
public interface RequestTransformer extends Parameterizable {
    
    /**
     * <p>Request transformation operation.
     * 
     * @param proxyContext      MutableProxyContext context to be used for the transformation, provided by the Proxy Service caller
     * @param proxyRequest      MutableProxyRequest context to be transformed
     */
    void transform(MutableProxyContext proxyContext, MutableProxyRequest proxyRequest);
    
}

package com.galdalor.portal.ptc.response.provider;

import com.galdalor.portal.ptc.ProxyServiceLocator;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.transform.response.ResponseTransformerManager;

/**
 * Builds the response that is served when a cached pipe has no entry for the request. Holds no
 * state, so one instance can serve concurrent requests.
 */
public class CacheMissResponseProvider {


    /**
     * Constructor.
     */
    public CacheMissResponseProvider() {
        super();
    }

    /**
     * Method that returns the valid proxy response that is configured to be sent in case of a Cache miss.
     *
     * @param pipeConfig            PipeConfig used on this request's pipe.
     * @param mutableProxyContext   The context to help serving up other configured data.
     * @param incomingProxyRequest  The request object composed of the system HTTP request
     * @return response containing the body that was configured to be sent back in case of a cache miss.
     */
    public MutableProxyResponse getCacheMissResponse(final PipeConfig pipeConfig, final MutableProxyContext mutableProxyContext, final MutableProxyRequest incomingProxyRequest) {
        // Get ResponseTransformerManager object from the ServiceLocator
        final ResponseTransformerManager responseTransformerManager = ProxyServiceLocator.getResponseTransformerManager();

        // Try to get a resource from CacheMissTransformerConfigs
        final MutableProxyResponse mutableProxyResponse = responseTransformerManager.executeCacheMissResponseTransformers(pipeConfig, mutableProxyContext, incomingProxyRequest);

        // May be null when no cache-miss transformer supplies a resource;
        // CacheMissResponseProcessor treats null as "not handled" and passes the request on.
        return mutableProxyResponse;
    }

}

package com.galdalor.portal.ptc.response.provider.processor;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.ProxyServiceLocator;
import com.galdalor.portal.ptc.config.element.CacheConfigImpl;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;

/**
 * Response Processor that fetches the response directly when caching is not configured, not enabled
 * or not applicable to the request.
 */
public class CacheNotConfiguredResponseProcessor extends ResponseProcessor {

    private static final StrictLogger log = LoggerFactory.MP.logger(CacheNotConfiguredResponseProcessor.class);

    /**
     * {@inheritDoc}
     * <p/>
     */
    @Override
    protected MutableProxyResponse getProxyResponse(final PipeConfig requestedPipeConfig, final MutableProxyContext mutableProxyContext, final MutableProxyRequest mutableProxyRequest) {

        if (log.isDebugEnabled()) {
            log.debug("--> executing " + this.getClass().getName());
        }

        final CacheConfigImpl cacheConfig = requestedPipeConfig.getCacheConfigImpl();

        // All three conditions are needed before the request is left to the caching processors;
        // otherwise it is fetched directly every time.
        if (cacheConfig != null && cacheConfig.isEnabled() && mutableProxyContext.isCached()) {
            log.debug("cache configured, delegating to the next processor");
            // Return null so the next processor handles the request
            return null;
        }

        // Cache not configured or the request is not cached: fetch the response directly
        final ProxyResponseProvider responseProvider = ProxyServiceLocator.getProxyResponseProvider();

        return responseProvider.getProxyResponse(requestedPipeConfig, mutableProxyContext, mutableProxyRequest);
    }

}

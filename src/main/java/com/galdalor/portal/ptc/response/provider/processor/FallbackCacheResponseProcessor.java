package com.galdalor.portal.ptc.response.provider.processor;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.ProxyServiceLocator;
import com.galdalor.portal.ptc.cache.adapter.CacheAdapter;
import com.galdalor.portal.ptc.config.element.CacheConfigImpl;
import com.galdalor.portal.ptc.config.element.FallbackCacheConfig;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;

/**
 * This class is used to load the fallback cache, if the response is not present locally in cache anymore, but is known
 * in the fallback cache.
 * When the response is found, a background thread will be started to relaod the response information.
 *
 */
public class FallbackCacheResponseProcessor extends ResponseProcessor {

    private static final StrictLogger log = LoggerFactory.MP.logger(FallbackCacheResponseProcessor.class);

    private CacheAdapter fallbackCache;

    public FallbackCacheResponseProcessor(CacheAdapter fallbackCache) {
        this.fallbackCache = fallbackCache;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galdalor.portal.ptc.response.provider.processor.ResponseProcessor#getProxyResponse
     * (com.galdalor.portal.ptc.config.element.PipeConfig, com.galdalor.portal.ptc.context.MutableProxyContext,
     * com.galdalor.portal.ptc.request.MutableProxyRequest)
     */
    @Override
    protected MutableProxyResponse getProxyResponse(PipeConfig requestedPipeConfig,
            MutableProxyContext mutableProxyContext, MutableProxyRequest mutableProxyRequest) {

        if (log.isDebugEnabled()) {
            log.debug("--> executing " + this.getClass().getName());
        }

        // if there is a cache configuration, try to get a handle to it
        FallbackCacheConfig fallbackCacheConfig = null;
        // A pipe without a cache configuration still queries the fallback cache, with a null
        // fallback config, instead of failing here.
        CacheConfigImpl cacheConfig = requestedPipeConfig.getCacheConfigImpl();
        if (cacheConfig != null) {
            fallbackCacheConfig = cacheConfig.getFallbackCacheConfig();
        }

        // find the response here
        MutableProxyResponse mutableProxyResponse = this.fallbackCache.getCachedProxyResponse(fallbackCacheConfig,
                mutableProxyContext);

        // On a hit the stale copy is returned at once while a refresh of both caches is started;
        // the caller never waits for the refresh, and a refresh failure does not reach this
        // request.
        if (mutableProxyResponse != null) {

            // initialize a asynchronous updater, which will basically return the MutableProxyResponse to the consumer,
            // but keep the update going to refresh the caches.
            AsyncCacheUpdater asyncCacheUpdater = ProxyServiceLocator.getAsyncCacheUpdater();

            // in a separate thread we will try to retrieve the fresh content from the Data Provider and refresh both
            // caches
            asyncCacheUpdater.asynchronouslyRefreshExpiredCacheData(requestedPipeConfig, mutableProxyContext,
                    mutableProxyRequest);

            // returning the expired mutableProxyResponse for now
            return mutableProxyResponse;

        } else {
            // Returning null hands the request to the next processor in the chain, which is
            // expected to load it fresh.
            log.debug("resource not found in Fallback Cache");

            // the Fallback Cache does not contain data, so let's "let the other guys handle this"
            return null;
        }

    }

}

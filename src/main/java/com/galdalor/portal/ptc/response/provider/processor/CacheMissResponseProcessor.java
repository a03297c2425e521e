/*
 * Response processor step for cache misses. It asks CacheMissResponseProvider for the configured
 * cache-miss response. If one exists, it returns that response at once and schedules a background
 * fetch that refills the cache for this request's key. When none is configured it returns null,
 * the signal the processors use to pass the request on to the next processor.
 */
package com.galdalor.portal.ptc.response.provider.processor;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.ProxyServiceLocator;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.response.provider.CacheMissResponseProvider;

public class CacheMissResponseProcessor extends ResponseProcessor {

    private static final StrictLogger log = LoggerFactory.MP.logger(CacheMissResponseProcessor.class);

    private CacheMissResponseProvider cacheMissResponse;

    /**
     * Constructor.
     *
     * @param cacheMissResponse CacheMissResponseProvider.
     */
    public CacheMissResponseProcessor(final CacheMissResponseProvider cacheMissResponse) {
        this.cacheMissResponse = cacheMissResponse;
    }

    /**
     * {@inheritDoc}
     * <p/>
     */
    @Override
    protected MutableProxyResponse getProxyResponse(final PipeConfig pipeConfig, final MutableProxyContext mutableProxyContext, final MutableProxyRequest mutableProxyRequest) {

        if (log.isDebugEnabled()) {
            log.debug("--> executing " + this.getClass().getName());
        }

        final MutableProxyResponse mutableProxyResponse = cacheMissResponse.getCacheMissResponse(pipeConfig, mutableProxyContext, mutableProxyRequest);

        if (mutableProxyResponse != null) {
            // Return the configured Cache Miss Response and trigger a refresh of the cache data in the background.
            final AsyncCacheUpdater asyncCacheUpdater = ProxyServiceLocator.getAsyncCacheUpdater();
            // AsyncCacheUpdater skips scheduling while a refresh for the same cache key is still
            // running, so repeated misses keep getting the configured response without piling up
            // fetches.
            asyncCacheUpdater.asynchronouslyRefreshExpiredCacheData(pipeConfig, mutableProxyContext, mutableProxyRequest);

            return mutableProxyResponse;
        }
        // If the resource was not found in the Cache Miss configuration
        log.debug("resource not found in Cache Miss Response");
        // Null lets the next processor in the chain handle the request.
        return null;
    }

}

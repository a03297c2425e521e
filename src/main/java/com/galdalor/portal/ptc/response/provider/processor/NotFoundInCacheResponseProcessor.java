package com.galdalor.portal.ptc.response.provider.processor;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.ProxyServiceLocator;
import com.galdalor.portal.ptc.cache.adapter.CacheAdapter;
import com.galdalor.portal.ptc.config.element.CacheConfigImpl;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.exception.ProxyException;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.response.provider.ErrorResponseProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.springframework.security.concurrent.DelegatingSecurityContextCallable;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * This class is used to load the service if the first-level cache was not able to find it, and subsequently retrieve
 * asynchronously a fresh copy and store it both in first and second levels cache.
 *
 */
public class NotFoundInCacheResponseProcessor extends ResponseProcessor {

    private static final StrictLogger log = LoggerFactory.MP.logger(NotFoundInCacheResponseProcessor.class);

    private final CacheAdapter firstCache;
    private final CacheAdapter fallbackCache;
    private final AsyncUtils asyncUtils;
    private final boolean optimizeGetRequests;

    /**
     * Pending loads keyed by the cache key string, shared with lockAndLoadResponseInternal, so
     * concurrent misses for the same key can share one Future instead of each hitting the data
     * provider.
     */
    private final ConcurrentHashMap<String, Future<MutableProxyResponse>> activeRequest = new ConcurrentHashMap<String, Future<MutableProxyResponse>>();

    public NotFoundInCacheResponseProcessor(CacheAdapter firstCache, CacheAdapter fallbackCache, AsyncUtils asyncUtils,
            boolean optimizeGetRequests) {
        this.firstCache = firstCache;
        this.fallbackCache = fallbackCache;
        this.asyncUtils = asyncUtils;
        this.optimizeGetRequests = optimizeGetRequests;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galdalor.portal.ptc.response.provider.processor.ResponseProcessor#getProxyResponse
     * (com.galdalor.portal.ptc.config.element.PipeConfig, com.galdalor.portal.ptc.context.MutableProxyContext,
     * com.galdalor.portal.ptc.request.MutableProxyRequest)
     */
    @Override
    protected MutableProxyResponse getProxyResponse(PipeConfig pipeConfig, MutableProxyContext mutableProxyContext,
            MutableProxyRequest mutableProxyRequest) {

        // The Callable is built before the lock decision, so every request creates one even when
        // an already running task for the key is reused.
        return asyncUtils.lockAndLoadResponseInternal(activeRequest, mutableProxyContext,
                executeAsync(pipeConfig, mutableProxyContext, mutableProxyRequest),
                optimizeRequest(mutableProxyRequest));

    }

    private boolean optimizeRequest(MutableProxyRequest mutableProxyRequest) {
        // Sharing a running load is allowed only for GET, and only when enabled; other methods may
        // have side effects and must each reach the provider.
        return this.optimizeGetRequests && "GET".equals(mutableProxyRequest.getMethod());
    }

    private Callable<MutableProxyResponse> executeAsync(final PipeConfig pipeConfig,
            final MutableProxyContext mutableProxyContext, final MutableProxyRequest mutableProxyRequest) {

        // The key string is captured once so the finally block removes exactly the entry this task
        // was registered under.
        final String cacheKey = mutableProxyContext.getCacheKey().toString();

        // The caller's security context is carried into the pool thread so the data provider runs
        // with the same authentication.
        return DelegatingSecurityContextCallable.create(new Callable<MutableProxyResponse>() {

            @Override
            public MutableProxyResponse call() {
                MutableProxyResponse mutableProxyResponse = null;

                try {

                    // this part should be ran asynchronously in a thread pool

                    if (log.isDebugEnabled()) {
                        log.debug("starting to retrieve data to initialize caches; cacheKey = [" + cacheKey + "}");
                    }

                    // first level cache cache was not able to retrieve the data
                    // so let's go fetch it from the Data Provider
                    try {

                        ProxyResponseProvider proxyResponseProvider = ProxyServiceLocator.getProxyResponseProvider();
                        mutableProxyResponse = proxyResponseProvider.getProxyResponse(pipeConfig, mutableProxyContext,
                                mutableProxyRequest);

                    } catch (RuntimeException e) {
                        // if the Data Provider is not accessible, perhaps we can see if we can create an
                        // error response on the fly here:
                        ErrorResponseProvider errorResponseProvider = new ErrorResponseProvider();
                        // Without a configured error response the original exception is rethrown
                        // and wrapped below as a ProxyException.
                        if (!errorResponseProvider.isErrorResponseConfigured(pipeConfig)) {
                            throw e;
                        }

                        // The error response is cached in both levels just like a real one, so
                        // later requests are served the error until it expires.
                        mutableProxyResponse = errorResponseProvider.getErrorResponse(e, pipeConfig, mutableProxyContext,
                                mutableProxyRequest, mutableProxyResponse);

                    }
                    // this will provide us with the cacheConfig
                    CacheConfigImpl cacheConfig = pipeConfig.getCacheConfigImpl();

                    // add the response into first level cache
                    log.debug("add response in first level of cache");
                    firstCache.addProxyResponse(cacheConfig, mutableProxyContext, mutableProxyResponse);

                    // add the response into the Fallback Cache
                    log.debug("add response in fallback cache");
                    // cacheConfig is dereferenced here with no null check, unlike the fallback
                    // processor; a pipe reaching this point needs a cache configuration.
                    fallbackCache.addProxyResponse(cacheConfig.getFallbackCacheConfig(), mutableProxyContext,
                            mutableProxyResponse);

                    if (log.isDebugEnabled()) {
                        log.debug("caches was refreshed; cacheKey = [" + cacheKey + "}");
                    }

                } catch (Exception e) {
                    // wrap any error raised in the separate thread
                    throw new ProxyException(
                            "NotFoundInCacheResponseProcessor : trying to retrieve data and refresh caches in a separate thread",
                            e);
                } finally {
                    // and finally, lets remove the task from the active requests
                    log.debug("removing feature task");
                    // Removal runs on success and failure alike, so a failed load never leaves a
                    // stale Future that later requests would join.
                    activeRequest.remove(cacheKey);
                }

                return mutableProxyResponse;
            }
        }, SecurityContextHolder.getContext());


    }

}

package com.galdalor.portal.ptc.response.provider.processor;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.ProxyServiceLocator;
import com.galdalor.portal.ptc.cache.adapter.CacheAdapter;
import com.galdalor.portal.ptc.config.element.CacheConfigImpl;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.logging.LogEvents;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.response.provider.ErrorResponseProvider;
import com.galdalor.portal.ptc.utils.logging.PtcLoggingUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.task.AsyncTaskExecutor;

/**
 * Refreshes cache entries in the background, with at most one refresh per cache key at any time.
 */
public class AsyncCacheUpdater {

    private static final StrictLogger log = LoggerFactory.MP.logger(AsyncCacheUpdater.class);

    private final CacheAdapter cacheAdapter;
    private final AsyncTaskExecutor executorService;

    /**
     * Used as a concurrent set of keys being refreshed; the stored value does not matter.
     */
    private final ConcurrentHashMap<String, Object> requestsInProgress = new ConcurrentHashMap<>();
    private final Object dummyObject = new Object();

    /**
     * Constructor.
     *
     * @param executorService The executor service.
     * @param cacheAdapter    The cache adapter.
     */
    public AsyncCacheUpdater(final AsyncTaskExecutor executorService, final CacheAdapter cacheAdapter) {
        this.executorService = executorService;
        this.cacheAdapter = cacheAdapter;
    }

    /**
     * Method used to remove the given cacheKey from the given cache.
     *
     * @param pCacheId  The cache id.
     * @param pCacheKey The cache key.
     */
    public void removeFromCache(final String pCacheId, final String pCacheKey) {
        // The cache adapter may be null, and then every cache operation is a no-op.
        if (cacheAdapter != null) {
            final boolean result = cacheAdapter.removeFromCache(pCacheId, pCacheKey);
            log.debug("Cache entry " + pCacheKey + " removed from cache " + pCacheId + " succesful: " + result);
        }
    }

    /**
     * Method to be called to clear caches.
     */
    public void clearCaches() {
        if (cacheAdapter != null) {
            cacheAdapter.removeCaches();
        }
    }

    /**
     * Method used to remove all index(es) for the given cacheId of a pipe.
     *
     * @param cacheId the caching pipe id of which the cache indexes need to be removed for.
     */
    public boolean clearCache(final String cacheId) {
        // Returns false when there is no adapter, as well as when removal fails.
        boolean result = false;
        if (cacheAdapter != null) {
            result = cacheAdapter.removeCache(cacheId);
        }
        return result;
    }

    /**
     * This method will refresh the data in setup caches without affecting the current request.
     * The refresh runs asynchronously on the executor service.
     *
     * @param pipeConfig           The pipe config.
     * @param mutableProxyContext  The mutableProxyContext.
     * @param mutableProxyRequest  The mutableProxyRequest.
     */
    public void asynchronouslyRefreshExpiredCacheData(final PipeConfig pipeConfig, final MutableProxyContext mutableProxyContext, final MutableProxyRequest mutableProxyRequest) {

        final String cacheKey = mutableProxyContext.getCacheKey().toString();

        if (log.isDebugEnabled()) {
            log.debug("scheduling caches refresh for expired data; CacheKey = [" + cacheKey + "}");
        }

        // putIfAbsent is atomic, so exactly one caller wins the key and the others return without
        // scheduling a refresh.
        final Object existingRequestObj = requestsInProgress.putIfAbsent(cacheKey, dummyObject);
        if (existingRequestObj != null) {
            // Another thread is already refreshing this cache key
            return;
        }

        // The shared context and request objects are captured by the task, so they are used after
        // the calling request has continued.
        executorService.submit(new Runnable() {
            @Override
            public void run() {

                MutableProxyResponse mutableProxyResponse = null;

                try {
                    if (log.isDebugEnabled()) {
                        log.debug("starting to retrieve data to update caches; CacheKey = [" + cacheKey + "}");
                    }

                    // Do the HTTP request
                    try {
                        final ProxyResponseProvider proxyResponseProvider = ProxyServiceLocator.getProxyResponseProvider();
                        mutableProxyResponse = proxyResponseProvider.getProxyResponse(pipeConfig, mutableProxyContext, mutableProxyRequest);
                    } catch (RuntimeException exception) {
                        // Without a configured error response the exception is rethrown, then
                        // logged by the outer catch, and nothing is cached.
                        final ErrorResponseProvider errorResponseProvider = new ErrorResponseProvider();
                        // Construct the error response, if configured in the pipe
                        if (!errorResponseProvider.isErrorResponseConfigured(pipeConfig)) {
                            throw exception;
                        }
                        // On the error path the error response is cached in place of the fetched
                        // data.
                        mutableProxyResponse = errorResponseProvider.getErrorResponse(exception, pipeConfig, mutableProxyContext, mutableProxyRequest, mutableProxyResponse);
                    }

                    final CacheConfigImpl cacheConfig = pipeConfig.getCacheConfigImpl();
                    log.debug("add response in cache");
                    cacheAdapter.addProxyResponse(cacheConfig, mutableProxyContext, mutableProxyResponse);


                    if (log.isDebugEnabled()) {
                        log.debug("caches was refreshed; CacheKey = [" + cacheKey + "}");
                    }

                } catch (Exception e) {
                    if (log.isWarnEnabled()) {
                        final StringBuilder logText = new StringBuilder()
                                .append(e.getMessage()).append("\n")
                                .append(PtcLoggingUtils.getLoggableRequest(mutableProxyRequest))
                                .append(PtcLoggingUtils.getLoggableResponse(mutableProxyResponse))
                                .append(PtcLoggingUtils.getLoggableContext(mutableProxyContext));

                        log.warn(LogEvents.WARN.ASYNC_CACHE_ERROR, logText.toString());
                    }
                } finally {
                    log.debug("removing flag that blocks threads from refreshing caches");
                    // Always releases the key, even after a failure, so the next expiry can
                    // schedule a new refresh.
                    requestsInProgress.remove(cacheKey);
                }
            }
        });
    }
}

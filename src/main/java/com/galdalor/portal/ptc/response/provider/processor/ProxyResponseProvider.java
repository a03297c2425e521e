/*
 * Returns the response for a pipe, served from a raw-response cache when present and otherwise
 * loaded from the pipe's data provider. Either way, the response then passes through the response
 * filter chain, the transform sequence and ProxyResponseUtil.repairResponse before it is returned.
 * On a cache miss, the load is wrapped in a Callable that carries the caller's Spring Security
 * context. That Callable is handed to AsyncUtils.lockAndLoadResponseInternal together with the
 * activeRequest map, and it removes its own key from that map when it ends. Only the untransformed
 * data-provider response is written to the cache, so transformations run again on every call,
 * including cache hits.
 */
package com.galdalor.portal.ptc.response.provider.processor;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.ProxyServiceLocator;
import com.galdalor.portal.ptc.cache.adapter.CacheAdapter;
import com.galdalor.portal.ptc.config.element.CacheConfigImpl;
import com.galdalor.portal.ptc.config.element.DataProviderConfig;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.exception.ProxyException;
import com.galdalor.portal.ptc.exception.ProxyResourceRetrieveException;
import com.galdalor.portal.ptc.filter.response.ResponseFilterManager;
import com.galdalor.portal.ptc.provider.DataProvider;
import com.galdalor.portal.ptc.provider.DataProviderFactory;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.response.provider.ProxyResponseUtil;
import com.galdalor.portal.ptc.transform.response.ResponseTransformerManager;
import com.galdalor.portal.ptc.utils.logging.PtcLoggingUtils;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.springframework.security.concurrent.DelegatingSecurityContextCallable;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * This class encapsulates the logic behind using second-level cache for retrieving the data
 * When a service is invoked the second-level cache is called for the desired service and if found the request will be
 * served from here, otherwise it will be downloaded from the Data Provider (from a separate thread) and refresh the
 * second-level cache there.
 */
public class ProxyResponseProvider {

    private static final StrictLogger log = LoggerFactory.MP.logger(ProxyResponseProvider.class);

    private final CacheAdapter cacheAdapter;
    private final AsyncUtils asyncUtils;
    private final boolean optimizeGetRequests;

    /**
     * In-flight loads keyed by the string form of the context's cache key, shared with AsyncUtils
     * through lockAndLoadResponseInternal; the Callable built in executeAsync removes its key in a
     * finally block.
     */
    private final ConcurrentHashMap<String, Future<MutableProxyResponse>> activeRequest = new ConcurrentHashMap<String, Future<MutableProxyResponse>>();

    /**
     * optimizeGetRequests is a global switch; it only takes effect for requests whose method is
     * GET (see optimizeRequest).
     */
    public ProxyResponseProvider(CacheAdapter cacheAdapter, AsyncUtils asyncUtils, boolean optimizeGetRequests) {
        this.cacheAdapter = cacheAdapter;
        this.asyncUtils = asyncUtils;
        this.optimizeGetRequests = optimizeGetRequests;
    }

    public MutableProxyResponse getProxyResponse(PipeConfig pipeConfig, MutableProxyContext mutableProxyContext,
            MutableProxyRequest mutableProxyRequest) {

        log.debug("---------- PTC response from Raw Response Cache --------------------------------");

        // The same raw-response cache config is read again in updateRawResponseCache, so lookup
        // and store use the same cache settings for a pipe.
        CacheConfigImpl rawResponseCacheConfig = pipeConfig.getRawResponseCacheConfig();

        // first check if the Cache has this entry
        MutableProxyResponse mutableProxyResponse = cacheAdapter.getCachedProxyResponse(rawResponseCacheConfig,
                mutableProxyContext);

        // if nothing was found in the cache, we'll fetch it from the Data Provider
        if (mutableProxyResponse == null) {

            log.debug("response not found in Raw Response Cache");

            // A miss delegates to lockAndLoadResponse; whatever it returns goes through the same
            // transformations as a cache hit.
            mutableProxyResponse = lockAndLoadResponse(pipeConfig, mutableProxyContext, mutableProxyRequest);


        } else {

            log.debug("response found in Raw Response Cache");

            // dump the loggable response
            log.debug(PtcLoggingUtils.getLoggableResponseWithoutBody(mutableProxyResponse).toString());

            // Building the body string is guarded so the concatenation is skipped when debug
            // logging is off.
            if (log.isDebugEnabled()) {
                log.debug("PTC Response Body: [" + mutableProxyResponse.getBody() + "]");
            }

        }

        // apply response transformations
        MutableProxyResponse transformedResponse = applyResponseTransformations(pipeConfig, mutableProxyContext,
                mutableProxyRequest, mutableProxyResponse);

        transformedResponse = ProxyResponseUtil.repairResponse(transformedResponse);
        return transformedResponse;
    }

    private MutableProxyResponse lockAndLoadResponse(PipeConfig pipeConfig, MutableProxyContext mutableProxyContext,
            MutableProxyRequest mutableProxyRequest) {
        // A new Callable is built on every miss, but it does no work until something invokes
        // call(), so building it has no side effect if AsyncUtils reuses an existing load.
        return asyncUtils.lockAndLoadResponseInternal(activeRequest, mutableProxyContext,
                executeAsync(pipeConfig, mutableProxyContext, mutableProxyRequest),
                optimizeRequest(mutableProxyRequest));
    }

    /**
     * True only if the switch is on and the method equals "GET" exactly; "get" or a null method
     * yields false.
     */
    private boolean optimizeRequest(MutableProxyRequest mutableProxyRequest) {
        return this.optimizeGetRequests && "GET".equals(mutableProxyRequest.getMethod());
    }

    private Callable<MutableProxyResponse> executeAsync(final PipeConfig pipeConfig,
            final MutableProxyContext mutableProxyContext, final MutableProxyRequest mutableProxyRequest) {

        // SecurityContextHolder.getContext() is evaluated here on the calling thread, so the
        // Callable runs the data-provider call with the caller's security context even on a pool
        // thread.
        return DelegatingSecurityContextCallable.create(new Callable<MutableProxyResponse>() {

            @Override
            public MutableProxyResponse call() throws Exception{

                MutableProxyResponse mutableProxyResponse;
                // Any exception from the fetch or from the cache store, including a
                // ProxyResourceRetrieveException, is rethrown wrapped in a ProxyException; a
                // failed cache store therefore discards a response that was already fetched.
                try {

                    mutableProxyResponse = getProxyResponseFromDataProvider(pipeConfig, mutableProxyContext,
                            mutableProxyRequest);

                    log.debug("trigger Update Remote Cache procedure");
                    // The raw response is cached before any filter or transformer touches it,
                    // because those run later in getProxyResponse on the returned object.
                    updateRawResponseCache(pipeConfig, mutableProxyContext, mutableProxyResponse);

                } catch (Exception e) {
                    // wrap any error raised in the separate thread
                    throw new ProxyException(
                            "problem happened while trying to retrieve data from Data Provider and populate Remote Cache in a separate thread",
                            e);

                } finally {
                    // and finally, lets remove the task from the active requests
                    log.debug("removing feature task");
                    // Runs on success and on failure, so the key's entry does not outlive this
                    // load; the key must match the string form under which AsyncUtils stores the
                    // future.
                    activeRequest.remove(mutableProxyContext.getCacheKey().toString());
                }

                return mutableProxyResponse;
            }

        }, SecurityContextHolder.getContext());
    }

    private void updateRawResponseCache(PipeConfig pipeConfig, MutableProxyContext mutableProxyContext,
            MutableProxyResponse mutableProxyResponse) {
        CacheConfigImpl rawResponseCacheConfig = pipeConfig.getRawResponseCacheConfig();
        cacheAdapter.addProxyResponse(rawResponseCacheConfig, mutableProxyContext, mutableProxyResponse);
    }

    /**
     * Method used to retrieve a response from the Data Provider.
     *
     * @param pipeConfig         it contains the configuration of the service, including the Data Provider configuration
     * @param mutableProxyContext the context of a given PTC call
     * @param proxyRequest       a ProxyRequest containing details about the request
     * @return <code>MutableProxyResponse</code> the raw Response without trying to transform it
     */
    public MutableProxyResponse getProxyResponseFromDataProvider(PipeConfig pipeConfig,
            MutableProxyContext mutableProxyContext, ProxyRequest proxyRequest) {

        log.debug("---------- PTC response from Data Provider (before response transformers) -------------");

        MutableProxyResponse mutableProxyResponse = null;
        DataProviderConfig dataProviderConfig = pipeConfig.getDataProviderConfig();

        try {
            DataProviderFactory dataProviderFactory = ProxyServiceLocator.getDataProviderFactory();
            // A fresh DataProvider is requested from the factory for each call, built from this
            // pipe's DataProviderConfig.
            DataProvider dataProvider = dataProviderFactory.createDataProvider(dataProviderConfig);
            mutableProxyResponse = dataProvider.executeRequest(dataProviderConfig, mutableProxyContext, proxyRequest);

            if (log.isDebugEnabled()) {
                // dump the loggable response
                log.debug(PtcLoggingUtils.getLoggableResponseWithoutBody(mutableProxyResponse).toString());

                // Body logging stays inside the debug guard; a null body prints as "null".
                log.debug("\nPTC Response Body: [" + mutableProxyResponse.getBody() + "]");
            }

        } catch (IOException e) {
            // Only IOException is converted to ProxyResourceRetrieveException; runtime exceptions
            // from the factory or provider propagate unchanged.
            throw new ProxyResourceRetrieveException(e);
        }
        return mutableProxyResponse;
    }

    private MutableProxyResponse applyResponseTransformations(PipeConfig pipeConfig,
            MutableProxyContext mutableProxyContext, MutableProxyRequest mutableProxyRequest,
            MutableProxyResponse mutableProxyResponse) {
        ResponseTransformerManager responseTransformerManager = ProxyServiceLocator.getResponseTransformerManager();
        ResponseFilterManager responseFilterManager = ProxyServiceLocator.getResponseFilterManager();

        // Filters run before transformers, and any return value of the filter chain is ignored, so
        // their effect reaches the transformers only through the passed context, request and
        // response objects.
        responseFilterManager.executeResponseFilterChain(pipeConfig.getResponseFiltersConfig(), mutableProxyContext,
                mutableProxyRequest, mutableProxyResponse);

        // The transform sequence's result, not the original response object, becomes the method's
        // result and is what repairResponse later receives.
        return responseTransformerManager.executeResponseTransformSequence(pipeConfig, mutableProxyContext,
                mutableProxyRequest, mutableProxyResponse);
    }
}

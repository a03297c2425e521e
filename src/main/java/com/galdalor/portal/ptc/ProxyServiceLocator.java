/*
 * Holds the shared collaborators of the proxy and hands them out through static getters backed by
 * a single static instance. Constructing a locator registers it as that instance, so the last one
 * constructed replaces any earlier one. Every getter reads through that instance, so a locator
 * must exist before any getter is called, or a NullPointerException follows. ProxyService relies
 * on it for the cache updater and the cached response provider, and ProxyServlet relies on it for
 * the HTTP proxy service.
 */
package com.galdalor.portal.ptc;

import com.galdalor.portal.ptc.error.ErrorHandler;
import com.galdalor.portal.ptc.filter.response.ResponseFilterManager;
import com.galdalor.portal.ptc.provider.DataProvider;
import com.galdalor.portal.ptc.provider.DataProviderFactory;
import com.galdalor.portal.ptc.response.provider.CachedResponseProvider;
import com.galdalor.portal.ptc.response.provider.ProxyResponseFactory;
import com.galdalor.portal.ptc.response.provider.processor.AsyncCacheUpdater;
import com.galdalor.portal.ptc.response.provider.processor.ProxyResponseProvider;
import com.galdalor.portal.ptc.transform.response.ResponseTransformerManager;

public class ProxyServiceLocator
{
    
    /**
     * Null until the first locator is constructed; each later constructor call overwrites it.
     */
    private static ProxyServiceLocator instance;
    
    /**
     * ProxyService itself calls back into the locator, so the service is created before the
     * locator and must only process requests after the locator exists.
     */
    private final ProxyService proxyService;
    private final ProxyResponseFactory proxyResponseFactory;
    private final ErrorHandler errorHandler;
    private final DataProvider dataProvider;
    private final DataProviderFactory dataProviderFactory;
    private final HttpProxyService httpProxyService;
    private final CachedResponseProvider cachedResponseProvider;
    private final ProxyResponseProvider proxyResponseProvider;
    private final AsyncCacheUpdater asyncCacheUpdater;
    private final ResponseTransformerManager responseTransformerManager;
    private final ResponseFilterManager responseFilterManager;
    /**
     * Default response encoding name, stored and returned as given; nothing here checks it.
     */
    private final String responseDefaultEncoding;
    
    public ProxyServiceLocator(ProxyService proxyService, ProxyResponseFactory proxyResponseFactory, ErrorHandler errorHandler, DataProvider dataProvider, DataProviderFactory dataProviderFactory, HttpProxyService httpProxyService, CachedResponseProvider cachedResponseProvider, ProxyResponseProvider proxyResponseProvider, AsyncCacheUpdater asyncCacheUpdater, ResponseTransformerManager responseTransformerManager, ResponseFilterManager responseFilterManager, String responseDefaultEncoding) {
        this.proxyService = proxyService;
        this.proxyResponseFactory = proxyResponseFactory;
        this.errorHandler = errorHandler;
        this.dataProvider = dataProvider;
        this.dataProviderFactory = dataProviderFactory;
        this.httpProxyService = httpProxyService;
        this.cachedResponseProvider = cachedResponseProvider;
        this.proxyResponseProvider = proxyResponseProvider;
        this.asyncCacheUpdater = asyncCacheUpdater;
        this.responseTransformerManager = responseTransformerManager;
        this.responseFilterManager = responseFilterManager;
        this.responseDefaultEncoding = responseDefaultEncoding;
        
        // Last statement of the constructor, so every field is assigned before the object becomes
        // visible through the static getters.
        instance = this;
    }
    
    public static ProxyService getProxyService() {
        // Like every getter here, dereferences the static instance, so it fails if no locator has
        // been constructed.
        return instance.proxyService;
    }

    public static ProxyResponseFactory getProxyResponseFactory() {
        return instance.proxyResponseFactory;
    }

    public static ErrorHandler getErrorHandler() {
        return instance.errorHandler;
    }

    public static DataProvider getDefaultDataProvider() {
        return instance.dataProvider;
    }

    public static DataProviderFactory getDataProviderFactory() {
        return instance.dataProviderFactory;
    }

    public static HttpProxyService getHttpProxyService() {
        return instance.httpProxyService;
    }

    public static CachedResponseProvider getCachedResponseProvider() {
        return instance.cachedResponseProvider;
    }

    public static ProxyResponseProvider getProxyResponseProvider() {
        return instance.proxyResponseProvider;
    }
   
    public static AsyncCacheUpdater getAsyncCacheUpdater() {
        // Returns null if the locator was built with a null updater; the cache-clearing methods of
        // ProxyService check for that case.
        return instance.asyncCacheUpdater;
    }

    public static ResponseTransformerManager getResponseTransformerManager() {
        return instance.responseTransformerManager;
    }
    
    public static ResponseFilterManager getResponseFilterManager() {
        return instance.responseFilterManager;
    }
    
    public static String getResponseDefaultEncoding() {
        return instance.responseDefaultEncoding;
    }
    
}

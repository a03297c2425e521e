package com.galdalor.portal.foundation.domain.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("backbaseCacheConfiguration")
public class CacheConfiguration {

    private final ApplicationConfiguration applicationConfiguration;

    /**
     * These three fields are filled lazily on first use and then kept, so later configuration
     * changes are not picked up.
     */
    private String[] pagesToCacheArray;

    private Boolean webCacheEnabled;

    private Boolean webCacheWithQueryStringEnabled;

    private static final String PROPERTY_PREFIX = "foundation.";

    /**
     * Property key for getting the default expiry of the cache.
     */
    private static final String DEFAULT_EXPIRY_TIME_IN_SECONDS = PROPERTY_PREFIX + "cache.web.expiry.default";

    @Autowired
    public CacheConfiguration(ApplicationConfiguration applicationConfiguration) {
        this.applicationConfiguration = applicationConfiguration;
    }

    /**
     * Gets {@code true} if Caching Filter is enabled.
     *
     * @return {@code true} if Caching Filter is enabled.
     */
    public boolean isWebCacheEnabled() {
        // Loaded once; if the key is missing, the failure comes from getBoolean on every call
        // until a value is cached.
        if (webCacheEnabled == null) {
            webCacheEnabled = applicationConfiguration.getBoolean("foundation.cachingFilter.cache.web.enabled");
        }
        return webCacheEnabled;
    }

    /**
     * Gets the value for the default expiry time in seconds.
     *
     * @return The value for the default expiry time in seconds if exists, otherwise {@code 0}.
     */
    public int getDefaultExpiryTimeInSeconds() {
        // A missing key yields 0 rather than an exception, for example no cache.web.expiry.default
        // gives 0 seconds.
        Integer expiryTimeInSeconds = null;
        if (applicationConfiguration.containsKey(DEFAULT_EXPIRY_TIME_IN_SECONDS)) {
            expiryTimeInSeconds = applicationConfiguration.getInt(DEFAULT_EXPIRY_TIME_IN_SECONDS);
        }
        return expiryTimeInSeconds == null ? 0 : expiryTimeInSeconds;
    }

    /**
     * Gets an array of pages to be Cached.
     *
     * @return Gets an array of pages to be Cached.
     */
	public String[] getPagesToCacheArray() {
        if (pagesToCacheArray == null) {
            pagesToCacheArray = applicationConfiguration.getStringArray(
                    "foundation.cachingFilter.cache.web.pagesToCacheList");
            // An absent list is stored as an empty array, so callers never get null.
            if (pagesToCacheArray == null) {
                pagesToCacheArray = new String[0];
            }
        }

        // Return a copy to preserve immutability of the cache
        String[] pagesToCache = new String[pagesToCacheArray.length];
        // Callers get a fresh copy each time, so changing the returned array cannot change the
        // cached list.
        System.arraycopy(pagesToCacheArray, 0, pagesToCache, 0, pagesToCacheArray.length);

        return pagesToCache;
    }

    /**
     * Gets {@code true} if Caching Filter is enabled with query string.
     *
     * @return {@code true} if Caching Filter is enabled with query string.
     */
    public boolean isWebCacheEnabledWithQueryString() {
        if (webCacheWithQueryStringEnabled == null) {
            webCacheWithQueryStringEnabled = applicationConfiguration.getBoolean(
                    "foundation.cachingFilter.cache.web.withQueryString.enabled");
        }
        return webCacheWithQueryStringEnabled;
    }

}

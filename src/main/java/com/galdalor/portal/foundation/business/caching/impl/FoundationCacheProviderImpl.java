/*
 * Looks up named caches through the Spring cache manager, with two ways of handling a name that is
 * not configured. getCache fails with CacheNotFoundException, while getOrCreateCache logs a
 * warning, registers a cache of that name in the ehcache manager and asks the Spring manager
 * again. Both managers are set once in the constructor.
 */
package com.galdalor.portal.foundation.business.caching.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.commons.exceptions.CacheNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Component;

/**
 * Default implementation of cache provider, backed by the Spring cache manager and ehcache.
 */
@Component("foundationCacheProvider")
public class FoundationCacheProviderImpl implements FoundationCacheProvider {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(FoundationCacheProviderImpl.class);

    CacheManager         springCacheManager;
    net.sf.ehcache.CacheManager ehCacheCacheManager;

    @Autowired
    public FoundationCacheProviderImpl(@Qualifier("cacheManager") CacheManager pSpringCacheManager,
                                       @Qualifier("ehCache") net.sf.ehcache.CacheManager pEhCacheCacheManager) {
        springCacheManager = pSpringCacheManager;
        ehCacheCacheManager = pEhCacheCacheManager;
    }

    @Override
    public Cache getCache(String cacheName) throws CacheNotFoundException {
        Cache cache = springCacheManager.getCache(cacheName);
        if (cache == null) {
            // The message names the missing cache and points to the cache configuration file, so
            // the fix is a configuration entry rather than a code change.
            throw new CacheNotFoundException("Cache named " + cacheName + " is not configured! Include cache" +
                    " configuration in your cache configuration file (e.g. for ehcache, ehcache-foundation.xml file)");
        }
        return cache;
    }

    @Override
    public Cache getOrCreateCache(String cacheName) {
        Cache cache = springCacheManager.getCache(cacheName);
        if (cache == null) {
            LOGGER.warn(LogEvents.WARN.FOUNDATION_CACHE_PROVIDER_NO_CACHE, cacheName);
            // Ehcache builds a cache added by name alone from its default cache settings.
            ehCacheCacheManager.addCache(cacheName);
            // The second lookup returns the Spring wrapper for the new cache, and its result is
            // returned without a null check.
            cache = springCacheManager.getCache(cacheName);
        }
        return cache;
    }
}

/*
 * Wraps a ResourceDao with a Spring Cache so resource contents are fetched once and then served
 * from memory, keyed by the resource's URL string. The constructor needs a non-null CacheManager
 * and an existing cache of the given name, and fails otherwise. Each fetch method looks up the key
 * and accepts the cached value only if it has the type the method returns. On a miss it reads
 * through the wrapped DAO and stores the result. loadResource is passed straight through without
 * caching.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.CacheNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.integration.resource.CachingResourceDao;
import com.galdalor.portal.foundation.integration.resource.ResourceDao;
import com.galdalor.portal.foundation.integration.resource.logging.LogEvents;

import java.io.IOException;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.core.io.Resource;

public class CachingResourceDaoImpl implements CachingResourceDao {

    private final transient ResourceDao resourceDao;
    private final transient Cache cache;

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CachingResourceDaoImpl.class);

    public CachingResourceDaoImpl(ResourceDao resourceDao, CacheManager cacheManager, String cacheName)
            throws CacheNotFoundException {
        this.resourceDao = resourceDao;
        if (cacheManager == null) {
            LOGGER.warn(LogEvents.WARN.CACHE_MANAGER_NOT_FOUND);
            // A missing cache manager is logged as a warning and then turned into a configuration
            // exception, so no instance is built without a cache.
            throw new FoundationConfigurationException("Cache Manager configured is null!");
        }

        this.cache = getCache(cacheManager, cacheName);
    }

    @Override
    public String fetchResourceAsString(final Resource resource) throws IOException {
        // String and byte[] reads share one key per URL. Reading a resource in a different form
        // than it was cached is treated as a cache miss and replaces the entry.
        final Object cached = getFromCache(resource);
        String resourceAsString = cached instanceof String ? (String) cached : null;
        // A cached null also counts as a miss, so a null returned by the DAO is fetched again on
        // the next call.
        if (resourceAsString == null) {
            // The debug guard avoids calling getURL and building the string when debug logging is
            // off.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Resource {} doesn't exist in cache. Fetching it.", resource.getURL().toString());
            }
            resourceAsString = resourceDao.fetchResourceAsString(resource);
            putToCache(resource, resourceAsString);
        }
        return resourceAsString;
    }

    @Override
    public String fetchResourceAsString(final Resource resource, final String encoding) throws IOException {
        // The encoding is not part of the key, so a String cached by either overload is returned
        // here whatever encoding is asked for.
        final Object cached = getFromCache(resource);
        String resourceAsString = cached instanceof String ? (String) cached : null;
        if (resourceAsString == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Resource {} doesn't exist in cache. Fetching it.", resource.getURL().toString());
            }
            resourceAsString = resourceDao.fetchResourceAsString(resource, encoding);
            putToCache(resource, resourceAsString);
        }
        return resourceAsString;
    }

    @Override
    public byte[] fetchResourceAsByteArray(final Resource resource) throws IOException {
        final Object cached = getFromCache(resource);
        byte[] resourceAsByteArray = cached instanceof byte[] ? (byte[]) cached : null;
        if (resourceAsByteArray == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Resource {} doesn't exist in cache. Fetching it.", resource.getURL().toString());
            }
            resourceAsByteArray = resourceDao.fetchResourceAsByteArray(resource);
            putToCache(resource, resourceAsByteArray);
        }
        return resourceAsByteArray;
    }

    @Override
    public void clearCache() {
        // Removes every entry in the cache, whichever form it was stored in.
        cache.clear();
    }

    private Object getFromCache(final Resource key) throws IOException {
        // getURL may throw IOException, so each lookup and store can fail before the cache is
        // touched.
        final Cache.ValueWrapper valueWrapper = this.cache.get(key.getURL().toString());
        Object valueToReturn = null;
        if (valueWrapper != null) {
            valueToReturn = valueWrapper.get();
        }
        return valueToReturn;
    }

    private Cache getCache(final CacheManager cacheManager, final String cacheName) throws CacheNotFoundException {
        final Cache cache = cacheManager.getCache(cacheName);
        if (cache == null) {
            LOGGER.warn(LogEvents.WARN.CACHE_NOT_FOUND, cacheName);
            // Reports an unknown cache name as CacheNotFoundException, with the name in its
            // message.
            throw new CacheNotFoundException(String.format(
                    "Cache named %s configured is not accessible. " +
                            "Please check if the corresponding cache entry is present in ehcache configuration file",
                    cacheName));
        }
        return cache;
    }

    private void putToCache(final Resource key, final Object value) throws IOException {
        cache.put(key.getURL().toString(), value);
    }

    @Override
    public Resource loadResource(final String pResolvedUrl) {
        // Loading is delegated without caching; only content fetches go through the cache.
        return resourceDao.loadResource(pResolvedUrl);
    }

}
